/*
 * Loads field definitions from api and reports them, a checksum and a newer app version to a
 * LoadListener. getFields loads the fields directly, and checkSum fetches the checksum first and
 * loads the fields only when it differs from the caller's. getVersion looks for a version newer
 * than 3.2.6 first and runs the checksum step only when it finds none. Each call shows progress,
 * subscribes on io and delivers on the Android main thread, and an unchanged checksum reaches
 * onLoad as an empty Fields.
 */
package org.soldavio.strikecom.net.manager.fields

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.net.manager.base.BaseListener
import org.soldavio.strikecom.net.manager.base.BaseNetManager
import org.soldavio.strikecom.net.response.base.BaseResponse
import org.soldavio.strikecom.net.response.field.Fields
import org.soldavio.strikecom.net.response.field.Version
import retrofit2.Response

class FieldsManager(api: Api, listener: FieldsManager.LoadListener) : BaseNetManager(api, listener) {

    interface LoadListener : BaseListener {
        fun onLoad(result: Fields?)
        fun onCheck(result: String?)
        fun onVersion(result: Version?)
    }

    fun getFields(lang: String): Disposable? {
        // Progress is shown even when api is null, and in that case no request is made and null is
        // returned.
        listener?.showHideProgress(true)
        return api?.getFields("application/json", lang)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribeBy(
                        consumerError,
                        complete,
                        {
                            // When handleError returns true for the response, onLoad is not
                            // called.
                            if (handleError(it)) return@subscribeBy

                            (listener as? LoadListener)?.onLoad(it.body()?.data)
                        }
                )
    }

    /**
     * The suppression covers casting the checksum response to Response<BaseResponse<Fields>>, and
     * because generics are erased the cast does not check the body's type.
     */
    @Suppress("UNCHECKED_CAST")
    fun checkSum(lang: String, check: String?): Disposable? {
        listener?.showHideProgress(true)
        // The true passed with the mapper makes flatMap delay errors until its other sources end.
        return api?.checkSum("application/json", lang)
                ?.flatMap({
                    // Turning a failed response into an error routes it to consumerError and
                    // skips the fields request.
                    if (handleError(it)) return@flatMap Observable.error(Throwable(getErrorMessage(it)))

                    // The checksum is the data of the response body.
                    val response = it.body()
                    (listener as? LoadListener)?.onCheck(response?.data?.checkSum)
                    // A null check always loads the fields. For example, check "abc" with server
                    // checksum "abc" gives empty Fields, while "abd" loads them after a one-second
                    // delay.
                    if (check != null && response?.data?.checkSum == check) {
                        // checksum unchanged: pass on empty fields instead of loading them again
                        val fieldsResponse = it as Response<BaseResponse<Fields>>
                        // The checksum response's own body is reused with its data replaced by an
                        // empty Fields, so onLoad receives the same response type as after a real
                        // load.
                        fieldsResponse.body()?.data = Fields()
                        Observable.just(fieldsResponse)
                    } else
                        api.getFields("application/json", lang).delay(1, TimeUnit.SECONDS)
                }, true)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribeBy(
                        consumerError,
                        complete,
                        {
                            if (handleError(it)) return@subscribeBy

                            (listener as? LoadListener)?.onLoad(it.body()?.data)
                        }
                )
    }

    @Suppress("UNCHECKED_CAST")
    fun getVersion(lang: String, clientId: String, check : String?): Disposable? {
        listener?.showHideProgress(true)
        // The app version "3.2.6" also appears as "003002006" in the comparison below, so both
        // must change together. A response with code CODE_ERROR_ACTION skips handleError and goes
        // on to the version check.
        return api?.getVersion("application/json", lang, "3.2.6", clientId)
                ?.flatMap({ it ->
                    if (it.code() != CODE_ERROR_ACTION) if (handleError(it)) return@flatMap Observable.error(Throwable(getErrorMessage(it)))

                    // Each part is padded to three digits, so "3.2.7" becomes "003002007" and "4.0"
                    // "004000", both above "003002006". A non-numeric part makes toInt() throw,
                    // which ends the stream with an error.
                    val body = it.body()
                    // last listed version newer than this app's version
                    val result = body?.data?.lastOrNull { it.version?.split(".")?.joinToString("") { p -> p.toInt().toString().padStart(3, '0') } ?: "" > "003002006" }
                    // lastOrNull takes the last newer entry in the list, and a null body or list,
                    // or no newer entry, leads to the checksum step.
                    if (result?.version != null) {
                        (listener as? LoadListener)?.onVersion(result)
                        // When a newer version exists, nothing is passed on and no checksum or
                        // fields request is made.
                        Observable.empty<Response<BaseResponse<Fields>>>()
                    } else {
                        // The checksum request waits one second before emitting, but the fields
                        // request after a mismatch below is not delayed.
                        api.checkSum("application/json", lang).delay(1, TimeUnit.SECONDS)
                                ?.flatMap({
                                    if (handleError(it)) return@flatMap Observable.error(Throwable(getErrorMessage(it)))

                                    val response = it.body()?.data
                                    (listener as? LoadListener)?.onCheck(response?.checkSum)
                                    // Unlike in checkSum, a null check is compared too, so a null
                                    // check with a null server checksum yields empty Fields
                                    // instead of a load.
                                    if (response?.checkSum == check) {
                                        val fieldsResponse = it as Response<BaseResponse<Fields>>
                                        fieldsResponse.body()?.data = Fields()
                                        Observable.just(fieldsResponse)
                                    } else
                                        api.getFields("application/json", lang)
                                }, true)
                    }
                }, true)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribeBy(
                        consumerError,
                        complete,
                        {
                            if (handleError(it)) return@subscribeBy

                            (listener as? LoadListener)?.onLoad(it.body()?.data)
                        }
                )
    }

}
