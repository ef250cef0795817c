/*
 * Uploads a local image file to an image-hosting API and passes the returned link to a listener.
 * The file is wrapped as a multipart form part, a client id is added as the authorization value,
 * and the call runs on the io scheduler while results arrive on the Android main thread.
 */
package org.soldavio.strikecom.net.manager.fields

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.soldavio.strikecom.net.ApiImage
import org.soldavio.strikecom.net.manager.base.BaseListener
import org.soldavio.strikecom.net.manager.base.BaseNetManager
import java.io.File
import java.util.Random

class ImageUploadManager(private val apiImage: ApiImage?, listener: LoadListener) : BaseNetManager(null, listener) {

	// Client ids for the image upload service; one is picked at random per upload
	private val ids = mutableListOf("YOUR_CLIENT_ID_1", "YOUR_CLIENT_ID_2", "YOUR_CLIENT_ID_3", "YOUR_CLIENT_ID_4",
			"YOUR_CLIENT_ID_5", "YOUR_CLIENT_ID_6", "YOUR_CLIENT_ID_7", "YOUR_CLIENT_ID_8")

	fun uploadImage(file: File): Disposable? {

		listener?.run { showHideProgress(true) }

		val body = RequestBody.create("image/*".toMediaTypeOrNull(), file)
		val part = MultipartBody.Part.createFormData("image", file.name, body)
		// Random().nextInt(ids.size) gives an index from 0 to 7 for the eight ids, so two uploads
		// can go out under different ids.
		val id = "Client-ID ${ids[Random().nextInt(ids.size)]}"

		// When apiImage is null nothing is sent and null is returned; otherwise the caller holds
		// the Disposable and can cancel the upload with it.
		return apiImage?.uploadImage(id, part)
				?.observeOn(AndroidSchedulers.mainThread())
				?.subscribeOn(Schedulers.io())
				?.subscribeBy(
						onError = {
							(listener as? LoadListener)?.onError()
						},
						onComplete = {},
						onNext = {
							(listener as? LoadListener)?.onImage(it.data?.link ?: "")
						}

				)
	}


	/**
	 * onImage gets an empty string when the response has no data or no link.
	 */
	interface LoadListener : BaseListener {
		fun onError()
		fun onImage(url: String)
	}
}
