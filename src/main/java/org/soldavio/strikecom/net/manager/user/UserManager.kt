/*
 * Wraps the user endpoints of Api in RxJava chains that subscribe on the io scheduler and deliver
 * results on the Android main thread. Each method returns the Disposable so the caller can cancel
 * the request, or null when api is null. Each response first goes through the inherited
 * handleError; the listener is called only when it returns false. Stream errors go to
 * consumerError and completion goes to complete. The shared listener is cast per call to
 * UserListener, CountListener or RemoveListener, and the callback is skipped when the listener
 * does not implement the needed interface.
 */
package org.soldavio.strikecom.net.manager.user

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.net.manager.base.BaseListener
import org.soldavio.strikecom.net.manager.base.BaseNetManager
import org.soldavio.strikecom.net.request.UpdateUserRequest
import org.soldavio.strikecom.net.response.setting.Count
import org.soldavio.strikecom.net.response.setting.UserInfo
import org.soldavio.strikecom.util.Setting
import retrofit2.Response

class UserManager(api: Api, listener: BaseListener) : BaseNetManager(api, listener) {

    interface UserListener : BaseListener {
        fun onLoad(user: UserInfo?)
    }

    interface CountListener : BaseListener {
        fun onLoad(it: Count?)
    }

    interface RemoveListener : BaseListener {
        fun onRemove()
    }


    /**
     * updateFcm yields Response<Void>, so there is no user to pass and a UserListener gets
     * onLoad(null) once handleError accepts the response.
     */
    fun updateFcm(lang: String, request: UpdateUserRequest, token: String?): Disposable? {
        listener?.showHideProgress(true)
        return api?.updateFcm("application/json", token, lang, request)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribeBy(
                onError = consumerError,
                onComplete = complete,
                onNext = { response ->
                    if (handleError(response)) return@subscribeBy
                    (listener as? UserListener)?.onLoad(null)
                }
            )
    }

    /**
     * On an accepted response only a RemoveListener is told, through onRemove.
     */
    fun remove(lang: String, token: String?): Disposable? {
        listener?.showHideProgress(true)
        return api?.removeUser("application/json", token, lang)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribeBy(
                onError = consumerError,
                onComplete = complete,
                onNext = { response ->
                    if (handleError(response)) return@subscribeBy
                    (listener as? RemoveListener)?.onRemove()
                }
            )
    }

    /**
     * Chains two requests: it fetches the user, then sends request through updateFcm, and reports
     * the fetched user only after the second call succeeds.
     */
    fun getUser(lang: String, request: UpdateUserRequest, token: String?): Disposable? {
        listener?.showHideProgress(true)
        // Written inside flatMap on the io thread and read later in onNext on the main thread.
        var user: UserInfo? = null
        // A rejected getUser response becomes Observable.error carrying getErrorMessage's text, so
        // it reaches consumerError and updateFcm is never called.
        return api?.getUser("application/json", token, lang)
            ?.flatMap { response ->
                if (handleError(response)) return@flatMap Observable.error<Response<Void>>(Throwable(getErrorMessage(response)))

                // A missing body or data leaves user null, and onLoad then receives null.
                user = response.body()?.data

                // delay holds the update response for one second before onNext sees it.
                api.updateFcm("application/json", token, lang, request)
                    .delay(1, TimeUnit.SECONDS)
            }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribeBy(
                onError = consumerError,
                onComplete = complete,
                onNext = { response ->
                    if (handleError(response)) return@subscribeBy
                    (listener as? UserListener)?.onLoad(user)
                }
            )
    }

    /**
     * Sends Setting.Default.ALL as the third argument where the other calls send lang, and never
     * calls showHideProgress.
     */
    fun getCounts(lang: String, token: String?): Disposable? {
        return api?.getCounts("application/json", token, Setting.Default.ALL)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribeBy(
                onError = consumerError,
                onComplete = complete,
                onNext = { response ->
                    if (handleError(response)) return@subscribeBy
                    (listener as? CountListener)?.onLoad(response.body()?.data)
                }
            )
    }
}
