/*
 * Fetches a report for an optional time range and list of country ids, then hands the parsed data
 * to a listener. The request runs on the io scheduler and results arrive on the Android main
 * thread, while error and completion handling come from BaseNetManager through consumerError,
 * complete and handleError.
 */
package org.soldavio.strikecom.net.manager.report

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.net.manager.base.BaseListener
import org.soldavio.strikecom.net.manager.base.BaseNetManager
import org.soldavio.strikecom.net.response.report.Report

class ReportManager(api: Api, listener: BaseListener) : BaseNetManager(api, listener) {

	/**
	 * from and to default to null and go straight to api.getReport, together with a JSON content
	 * type, the token and lang.
	 */
	fun getReport(from: Long? = null, to: Long? = null, countriesIds: List<Long>?,
				  token: String?, lang: String): Disposable? {
		listener?.run { showHideProgress(true) }

		return api?.getReport("application/json", token, lang, countriesIds, from, to)
				?.observeOn(AndroidSchedulers.mainThread())
				?.subscribeOn(Schedulers.io())
				?.subscribeBy(
						onError = consumerError,
						onComplete = complete,
						onNext = {
							if (handleError(it)) return@subscribeBy
							(listener as? LoadListener)?.onLoad(it.body()?.data)
						}
				)
	}

	/**
	 * onLoad is called only when handleError returns false, and it gets null if the body or its
	 * data is missing.
	 */
	interface LoadListener : BaseListener {
		fun onLoad(it: Report?)
	}
}
