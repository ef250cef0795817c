package org.soldavio.strikecom.net.manager.fields

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.soldavio.strikecom.net.ApiUser
import org.soldavio.strikecom.net.manager.base.BaseListener
import org.soldavio.strikecom.net.manager.base.BaseNetManager
import org.soldavio.strikecom.net.response.generate.GenUsers
import org.soldavio.strikecom.net.response.generate.UserGen

/**
 * Requests go through apiUser. The base api is null.
 */
class GenUserManager(private val apiUser: ApiUser?, listener: LoadListener) : BaseNetManager(null, listener) {
    interface LoadListener : BaseListener {
        fun onLoad (result : UserGen?)
    }

    companion object {
        private const val FORMAT = "json"
        /**
         * Sent as a single comma-separated value.
         */
        private const val LANG = "us,dk,fr,gb"
        private const val FIELDS = "picture,name,email"
    }

    /**
     * Shows progress, then passes the response's user to onLoad. Returns null without a request
     * when apiUser is null. The constructor only accepts a LoadListener, so the cast holds.
     */
    fun getGUser(): Disposable? {
        listener?.showHideProgress(true)
        return apiUser?.getGUser(LANG, FIELDS, FORMAT)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribeBy(
                        consumerError,
                        complete,
                        { it: GenUsers ->
                            (listener as LoadListener).onLoad(it.getUser())
                        }
                )
    }


}
