/*
 * Base class for screen presenters: it holds injected services, the loaded field lists and Rx
 * subscriptions, and sends errors, progress and locale changes to the bound view. Sharing an Event
 * goes through openShare, which opens a dialog. Each dialog choice either copies the link, builds
 * a short dynamic link, or fills a send intent for one app package. Results come back to
 * subclasses only through the hooks onShareLinkReady, onShareIntentReady, onFieldsLoaded and
 * onReAuthSucceeded. Field lists are read from the database, or on first run fetched through
 * FieldsManager and saved first.
 */
package org.soldavio.strikecom.screen.presenter.base

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.TwitterAuthProvider
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection
import java.net.URL
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.db.Db
import org.soldavio.strikecom.db.fields.FieldDbService
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.net.manager.base.BaseNetManager
import org.soldavio.strikecom.net.manager.fields.FieldsManager
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.net.response.field.Fields
import org.soldavio.strikecom.net.response.field.Version
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.view.base.BaseView
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.util.Setting

/**
 * The view is passed in at construction, but getView hands it out only while it is an attached
 * fragment; the other methods call it directly.
 */
abstract class BasePresenter(open val view: BaseView) : Presenter  {
	/**
	 * Resolved lazily from the app-wide Kodein container on first access.
	 */
	protected val api: Api by App.kodein.instance()
	protected val db: Db by App.kodein.instance()
	protected val setting: Setting by App.kodein.instance()
	/**
	 * Renames the generated accessors so they do not clash on the JVM with the explicit
	 * getNetManager and setNetManager below.
	 */
	@get:JvmName("netManager") @set:JvmName("netManager")
	protected var netManager: BaseNetManager? = null
	
	/**
	 * Collects the subscriptions passed to addDisposable; clearDisposables clears them all at
	 * once.
	 */
	private val compositeDisposable: CompositeDisposable by App.kodein.instance()
	private var dis: Disposable? = null
	/**
	 * Keyed first by list name (such as "types" or "causes") and then by item id; it stays empty
	 * until loadFields delivers.
	 */
	protected var mapFields: Map<String, HashMap<Long, FieldItem>> = HashMap()
	private var deviceId: String? = null
	
	override fun onStop() {}
	
	/**
	 * Int.MAX_VALUE switches off trimming; only the Twitter variant passes a real limit.
	 */
	private fun sendFb(context: Context, model: Event) =
		sendChanel(context, model, FACEBOOK, Int.MAX_VALUE)
	
	private fun sendOk(context: Context, model: Event) =
		sendChanel(context, model, OK, Int.MAX_VALUE)
	
	private fun sendOther(context: Context, model: Event) =
		sendChanel(context, model, OTHER, Int.MAX_VALUE)
	
	private fun sendTelegram(context: Context, model: Event) =
		sendChanel(context, model, TELEGRAM, Int.MAX_VALUE)
	
	private fun sendTwitter(context: Context, model: Event) =
		sendChanel(context, model, TWITTER, MAX_TWITTER)
	
	private fun sendVk(context: Context, model: Event) =
		sendChanel(context, model, VKT, Int.MAX_VALUE)
	
	/**
	 * getPackageInfo throws NameNotFoundException when no package with that name is installed, and
	 * that is read as false.
	 */
	private fun appInstalledOrNot(context: Context, uri: String): Boolean {
		return try {
			context.packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
			true
		} catch (e: PackageManager.NameNotFoundException) {
			false
		}
	}
	
	open fun setLocale(lang: String) {
		setting.saveLang(lang)
	}
	
	open fun setLocale() {
		setting.restore()
		getView<BaseView>()?.setLocale(setting.language)
	}
	
	abstract fun initData(context: Context, bundle: Bundle?, arguments: Bundle?)
	
	/**
	 * The description is cut to its first 100 characters, so 250 characters of content become 100;
	 * a missing image falls back to BASE_DEEP_IMAGE.
	 */
	private fun createSocialParameters(model: Event): DynamicLink.SocialMetaTagParameters {
		var content = model.getContent(setting.getCode()) ?: ""
		if (content.length > 100) content = content.substring(0, 100)
		return DynamicLink.SocialMetaTagParameters.Builder()
			.setTitle(model.getTitle(setting.getCode()) ?: "")
			.setDescription(content)
			.setImageUrl(Uri.parse(model.getImage() ?: BASE_DEEP_IMAGE))
			.build()
	}
	
	private fun reAuthEmail(): AuthCredential? {
		val pass: String = setting.email ?: return null
		return EmailAuthProvider.getCredential(pass, pass)
	}
	
	private fun reAuthGoogle(context: Context): AuthCredential? {
		val account = GoogleSignIn.getLastSignedInAccount(context)
		return GoogleAuthProvider.getCredential(account?.idToken ?: return null, null)
	}
	
	private fun reAuthTwitter(context: Context): AuthCredential {
		return TwitterAuthProvider.getCredential(
			context.getString(R.string.twitter_consumer_key),
			context.getString(R.string.twitter_consumer_secret)
		)
	}
	
	/**
	 * Builds the shared text as tags, media links, then content and link. The intent is handed to
	 * onShareIntentReady either directly or after the image download.
	 */
	private fun sendChanel(context: Context, model: Event, appName: String, max: Int) {
		val shareIntent = Intent(Intent.ACTION_SEND).apply {
			type = "text/plain"
		}
		
		// Without the Twitter app installed the text is shared like for any other app
		var isTwitter = appName == TWITTER
		if (appInstalledOrNot(context, appName)) shareIntent.setPackage(appName)
		else isTwitter = false
		
		val link: String = model.link ?: ""
		val content: String = model.getContent(setting.getCode()) ?: ""
		val isImage: Boolean = model.images.isNotEmpty()
		val isVideo = model.videos.isNotEmpty()
		
		val body = StringBuilder()
		body.append("@example_news #${context.getString(R.string.app_name)}")
		// Each word of the type name is capitalised and dots are removed, so "road block." becomes
		// " #RoadBlock".
		val typeField = (mapFields["types"])?.get(model.type)
		if (typeField != null && !typeField.name.isNullOrEmpty()) {
			val type = typeField.name
			val typeArr = type?.split(" ") ?: ArrayList()
			
			body.append(" #")
			for (item in typeArr) {
				body.append("${item.take(1).toUpperCase()}${item.drop(1)}"
					.replace(".",""))
			}
		}
		
		val causeField = (mapFields["causes"])?.get(model.cause)
		if (causeField != null && !causeField.name.isNullOrEmpty()) {
			val cause = causeField.name
			
			body.append(" #")
			(cause?.split(" ") ?: ArrayList()).forEach { item ->
				body.append("${item.take(1).toUpperCase()}${item.drop(1)}"
					.replace(".",""))
			}
		}
		
		// When the Twitter app is the target, image links are left out here, because the first
		// image is attached as a stream instead.
		if (isImage) {
			if (!isTwitter) model.images.forEach { item ->
				body.append("\n $item")
			}
		}
		if (isVideo) {
			if (!isTwitter) model.videos.forEach { item ->
				body.append("\n ${item.link}")
			}
		}
		
		// Twitter gets only the first video link, not all of them.
		if (isVideo && isTwitter) {
			body.append("\n ${model.videos[0].link}")
		}
		
		body.append("\n")
		// Twitter limits the length of the text, so the content is cut to leave room for the link
		val text = if ((content.length + link.length) >= max && isTwitter)
			StringBuilder().append(content.substring(0, max - link.length))
		else {
			StringBuilder().append(content)
		}
		body.append(text.append(' ').append(link).toString())
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, body.toString())
		// The first image is downloaded on the io scheduler and decoded to a Bitmap. On the main
		// thread it is stored with MediaStore, and the returned content URI is attached.
		if (isImage && isTwitter) {
			showHideProgress(true)
			addDisposable(
				Observable.fromCallable {
					(URL(model.images[0]).openConnection() as HttpURLConnection).run {
						doInput = true
						connect()
						BitmapFactory.decodeStream(inputStream)
					}
				}.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe({ bmp ->
					bmp?.let {
						val path = MediaStore.Images.Media.insertImage(context.contentResolver, bmp, "title", null)
						path?.let {
							shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
						}
					}
					// The success path and the error path both grant read access, hide the
					// progress and deliver the intent, so a failed download still shares the text.
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
					showHideProgress(false)
					onShareIntentReady(shareIntent)
				}, {
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
					showHideProgress(false)
					onShareIntentReady(shareIntent)
				})
			)
			// Returning here stops the intent from being delivered a second time by the line
			// below.
			return
		}
		
		onShareIntentReady(shareIntent)
	}
	
	/**
	 * isLink tells the dialog whether the event has a link to offer; each listener method sends to
	 * one target.
	 */
	fun openShare(activity: Activity, model: Event) {
		val isLink = !model.link.isNullOrEmpty()
		DialogUtil.showShareDialog(activity, isLink, object : DialogUtil.Companion.ListenerDialogShare {
			override fun onCopy() {
				val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
				clipboard?.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.app_name), model.link))
				getView<BaseView>()?.showMessageError(R.string.dialog_share_copied)
			}
			
			override fun onInner() = openShareInner(model)
			override fun onFb() = sendFb(activity, model)
			override fun onOk() = sendOk(activity, model)
			override fun onOther() = sendOther(activity, model)
			override fun onTelegram() = sendTelegram(activity, model)
			override fun onTwitter() = sendTwitter(activity, model)
			override fun onVk() = sendVk(activity, model)
		})
	}

	/**
	 * Builds a deep link from the event id, the encoded title and whether a conflictId exists.
	 * Dynamic Links shortens it under BASE_DEEP_LINK and passes the result to onShareLinkReady.
	 */
	fun openShareInner(model: Event) {
		val uuid = model.id
		val title = model.getTitle(setting.getCode())
		val isEvent = model.conflictId != null
		showHideProgress(true)

		val uri = Uri.parse("https://events.example?uuid=$uuid&title=${Uri.encode(title)}&kind=$isEvent")
		FirebaseDynamicLinks.getInstance().createDynamicLink()
			.setLink(uri)
			.setDomainUriPrefix(BASE_DEEP_LINK)
			.setAndroidParameters(
				DynamicLink.AndroidParameters.Builder().build())
			.setSocialMetaTagParameters(createSocialParameters(model))
			.buildShortDynamicLink()
			.addOnCompleteListener { task: Task<ShortDynamicLink> ->
				if (task.isSuccessful) {
					task.result.shortLink.let { shortLink ->
						onShareLinkReady(shortLink.toString())
					}
				} else Log.e("Okh", task.exception?.message.toString())
				// Runs after both success and failure, so the progress shown above is always
				// hidden.
				showHideProgress(false)
			}
	}
	
	open fun onDisableNet() {
		view.showMessageError(R.string.base_error)
		showHideProgress(false)
	}
	
	// Returns the view only while it is a fragment attached to its activity
	@Suppress("UNCHECKED_CAST")
	fun <V> getView(): V? {
		// Returns null for views that are not fragments, and for fragments that are detached.
		return if ((view as? BaseFragment)?.isAdded == true) view as V else null
	}
	
	protected open fun loadFields() {
		val fields = FieldDbService(db.fieldDao())
		fields.loadAllTypes { stored ->
			if (stored.isNotEmpty()) {
				mapFields = stored
				onFieldsLoaded()
				return@loadAllTypes
			}
			// A fresh install holds no lists yet: they come through the server checksum chain (with no
			// lists stored, a stored checksum is stale, so none is passed), are saved, then read; on an
			// error the screen goes on without them. Lists of a language changed meanwhile are not kept.
			val lang = setting.getCode()
			FieldsManager(api, object : FieldsManager.LoadListener {
				// Failure callbacks and onLoad can each call read, so the flag makes sure the
				// lists are loaded and delivered only once.
				private var done = false
				private fun read(saved: Boolean = false) {
					if (done) return
					done = true
					fields.loadAllTypes(saved) { mapFields = it; onFieldsLoaded() }
				}
				override fun onCheck(result: String?) {
					// A checksum that arrives after the language has changed is not saved.
					if (lang != setting.getCode()) return
					setting.updateVersion(result)
					setting.saveAll()
				}
				override fun onLoad(result: Fields?) {
					val list = result?.getFullList() ?: ArrayList()
					// The lists are read only after reSave finishes; read(true) tells loadAllTypes
					// that saved data is now present.
					if (list.isEmpty() || lang != setting.getCode()) read() else fields.reSave(list.toMutableList()) { read(true) }
				}
				override fun onVersion(result: Version?) {}
				override fun showError(text: String) = read()
				override fun showError(text: Int) = read()
				override fun showHideProgress(isShowHide: Boolean) {}
				override fun onLoaded() {}
				override fun onDisableNet() = read()
				override fun onAuthError() = read()
			}).checkSum(lang, null)
		}
	}
	
	open fun onLoaded() {
		showHideProgress(false)
	}
	
	protected open fun onFieldsLoaded() {}
	/**
	 * A null disposable is ignored.
	 */
	protected fun addDisposable(dis: Disposable?) {
		dis?.let {
			compositeDisposable.add(it)
		}
	}
	
	protected fun clearDisposables() {
		compositeDisposable.clear()
	}
	
	open fun firstLoad() {}
	open fun showError(e: Int) {
		view.showMessageError(e)
		showHideProgress(false)
	}
	
	/**
	 * An empty message is shown as the generic "Server error", and only through showError, not
	 * showMessageError.
	 */
	open fun showError(e: String) {
		if (e.isNotEmpty()) {
			view.showMessageError(e)
			view.showError(e)
		} else view.showError("Server error")
	}
	
	fun onError(e: Exception) {
		view.showError(e.localizedMessage ?: e.toString())
		showHideProgress(false)
	}
	
	fun showHideProgress(isShowHide: Boolean) {
		view.showHideProgress(isShowHide)
	}
	
	/**
	 * Forces a fresh ID token. On success it saves the user and session and reloads through
	 * onReAuthSucceeded. On failure it shows the error and then logs out. With no signed-in user
	 * nothing happens.
	 */
	open fun needReAuth() {
		FirebaseAuth.getInstance().currentUser?.let { user ->
			user.getIdToken(true).addOnCompleteListener { task ->
				if (task.isSuccessful) {
					setting.updateUser(user)
					setting.setSession(task.result?.token)
					setting.saveAll()
					onReAuthSucceeded()
				} else {
					showError(task.exception?.message ?: "")
					onReAuthFailed()
					logOut()
				}
			}
		}
	}
	
	protected open fun logOut() {
		setting.logOut()
	}
	
	/**
	 * A successful re-auth reruns the screen's first load.
	 */
	protected open fun onReAuthSucceeded() {
		firstLoad()
	}
	
	protected open fun onReAuthFailed() {}
	/**
	 * Any auth error from a network manager starts a token refresh instead of logging out at once.
	 */
	open fun onAuthError() {
		needReAuth()
	}
	
	protected open fun onShareLinkReady(link: String) {}
	
	protected open fun onShareIntentReady(intent: Intent) {}
	
	protected fun getFieldsOfType(type: String): HashMap<Long, FieldItem>? {
		return mapFields[type]
	}
	
	protected fun getDeviceId(): String? {
		return deviceId
	}
	
	fun getCode(): String {
		return setting.getCode()
	}
	
	/**
	 * Same as getFieldsOfType with the table-types key; it returns null until the lists are
	 * loaded.
	 */
	protected fun getTypesTable(): HashMap<Long, FieldItem>? {
		return getFieldsOfType(Setting.Param.TABLE_TYPES)
	}
	
	protected fun setNetManager(manager: BaseNetManager?) {
		this.netManager = manager
	}
	
	protected fun getNetManager(): BaseNetManager? {
		return netManager
	}
	
	fun getFields(): Map<String, HashMap<Long, FieldItem>> {
		return mapFields
	}
	
	/**
	 * getDeviceId returns null until this has been called with a Context.
	 */
	protected fun loadDeviceId(context: Context) {
		this.deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
	}
	
	fun isNoAuth(): Boolean = setting.isNoAuth
	
	fun isAdmin(): Boolean = setting.isUserAdmin()
	
	companion object {
		const val EMPTY = -1.0
		const val ARGUMENT_KIND = "kind"
		private const val BASE_DEEP_LINK = "https://share-links.example"
		private const val BASE_DEEP_IMAGE = "https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET.appspot.com/o/footer1.jpg?alt=media&token=YOUR_TOKEN"
		const val ARGUMENT_ID = "id"
		const val ARGUMENT_SECOND_ID = "secondId"
		const val ARGUMENT_PAGE_NUMBER = "page"
		const val ARGUMENT_EXTRA_ID = "extraId"
		const val ARGUMENT_LATITUDE = "latitude"
		const val ARGUMENT_LONGITUDE = "longitude"
		// Passed as max for Twitter in the text trimming of sendChanel.
		private const val MAX_TWITTER = 280
		// These package names serve both as the install check and as the explicit target of the
		// send intent.
		const val FACEBOOK = "com.facebook.katana"
		const val OK = "ru.ok.android"
		private const val OTHER = ""
		const val TELEGRAM = "org.telegram.messenger"
		const val TWITTER = "com.twitter.android"
		const val VKT = "com.vkontakte.android"
		const val DEFAULT_DAYS = -30
		const val MAX_DAYS = 365
	}
}
