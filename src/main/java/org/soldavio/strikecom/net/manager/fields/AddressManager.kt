/*
 * Looks up a readable address for a coordinate pair through apiAddress and passes it to a
 * LoadListener. getAddress subscribes the request on the io scheduler, observes on the Android
 * main thread and hands the result to onAddress, while errors and completion go to the base
 * class's consumerError and complete. The base manager gets a null api, so when apiAddress is null
 * no request is made and null is returned.
 */
package org.soldavio.strikecom.net.manager.fields

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.soldavio.strikecom.net.ApiIAddress
import org.soldavio.strikecom.net.manager.base.BaseListener
import org.soldavio.strikecom.net.manager.base.BaseNetManager
import org.soldavio.strikecom.net.response.address.Address

class AddressManager(private val apiAddress: ApiIAddress?, listener: LoadListener) : BaseNetManager(null, listener) {
    interface LoadListener : BaseListener {
        fun onAddress (address : String?)
    }

    companion object {
        private const val FORMAT = "json"
        private const val TOKEN = "YOUR_API_TOKEN"
    }

    /**
     * For lat 45.5 and lng 9.2 the position is "9.2,45.5", and a null coordinate becomes the text
     * "null".
     */
    fun getAddress(lat: Double?, lng: Double?, lang: String): Disposable? {
        // "lng,lat" with a dot as decimal separator
        val position = lng.toString().replace(",", ".") + "," + lat.toString().replace(",", ".")
        // The constructor only accepts a LoadListener, so the cast in the result callback holds.
        // Errors go to consumerError.
        return apiAddress?.getAddress(FORMAT, position, TOKEN, lang)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribeBy(
                        consumerError,
                        complete,
                        { it: Address ->
                            (listener as LoadListener).onAddress(it.getAddress())
                        }
                )
    }


}
