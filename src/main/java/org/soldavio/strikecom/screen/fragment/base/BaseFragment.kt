package org.soldavio.strikecom.screen.fragment.base

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.transition.TransitionManager
import java.util.Locale
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.ActivityCallback
import org.soldavio.strikecom.activity.source.CustomTabActivityHelper
import org.soldavio.strikecom.activity.source.WebviewFallback
import org.soldavio.strikecom.listener.BaseEditTextListener
import org.soldavio.strikecom.listener.DrawableClickListener
import org.soldavio.strikecom.screen.presenter.base.BasePresenter
import org.soldavio.strikecom.screen.view.base.BaseView
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.util.isNight

/**
 * Class BaseFragment
 * This is the base fragment to extend from. It implements the core BaseView interface
 */
abstract class BaseFragment() : Fragment(), BaseView {

  protected open lateinit var activityCallback: ActivityCallback
  @set:JvmName("assignPresenter")
  protected lateinit var presenter: BasePresenter

  /**
   * Fetch locale code of the presenter
   *
   * @return locale code if present or Russian if not
   */
  val localeCode: String
    get() {
      val presenter = getPresenter<BasePresenter>()
      // Falls back to RU only when getCode() returns null.
      return presenter?.getCode() ?: Setting.Default.RU
    }

  /**
   * Check presence of network connection
   *
   * @return true if network exists, false otherwise
   */
  private val isNetworkAvailable: Boolean
    get() {
      val connectivityManager = this.activity?.getSystemService(
              Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      val activeNetworkInfo = connectivityManager?.activeNetworkInfo
      // activeNetworkInfo is null when there is no default network.
      return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

  /**
   * Return appropriate locale string for Yandex maps based on app locale
   */
  private val mapLang: String
    get() = if (localeCode == Setting.Default.RU) "ru_RU" else "en_US"

  /**
   * V is erased, so this cast checks nothing here. A wrong V fails at the caller, not as null.
   */
  fun <V> getPresenter(): V? {
    return presenter as? V
  }

  protected fun setPresenter(presenter: BasePresenter) {
    this.presenter = presenter
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(getLayout(), container, false)
  }

  /**
   * Fetch id of layout in order to perform instantiation of views
   *
   * @return id of layout being used in this fragment
   */
  abstract fun getLayout(): Int

  /**
   * Force initialization of presenter data
   *
   * @param savedState bundle with saved data
   * @param bundle passed in arguments
   */
  protected open fun initPresenterData(savedState: Bundle?, bundle: Bundle?) {
    // Skips loading when the fragment is not attached. The presenter must be assigned before
    // onViewCreated, or this lateinit read throws.
    presenter.initData(activity ?: return, savedState, bundle)
  }

  /**
   * Call on App create if needed to restore data
   *
   * @param savedInstanceState Bundle with saved values
   */
  open fun onRestoreInstanceState(savedInstanceState: Bundle?) {

  }

  /**
   * Call initialization of screen related utilities
   *
   * @param view parent view
   * @param savedInstanceState bundle with saved data
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Locale is applied before views are set up, and presenter data is loaded last, once views and
    // listeners exist.
    super.onViewCreated(view, savedInstanceState)
    applyLocale()
    initView()
    initViews()
    initListeners()
    initPresenterData(savedInstanceState, arguments)
  }

  override fun onStop() {
    super.onStop()
    presenter.onStop()
  }

  /**
   * Open activity with passed Intent on Callback
   *
   * @param intent destination activity identifier
   */
  fun openIntent(intent: Intent) {
    activityCallback.openNewActivity(intent)
  }

  /**
   * Open chooser for sharing passed deep link
   *
   * @param deepLink link that will be shared
   */
  fun openShare(deepLink: String) {
    // Throws if the fragment is not attached.
    val shareBuilder = ShareCompat.IntentBuilder.from(activity!!)
    shareBuilder.setType("text/plain")
    shareBuilder.setText(deepLink)
    shareBuilder.setChooserTitle(getString(R.string.share_choose))
    shareBuilder.startChooser()
  }

  /**
   * Hide already shown software keyboard
   *
   * @param target view to search for Window Token
   */

  fun hideSoftKeyboard(target: View?) {
    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
            as? InputMethodManager
    var windowToken = target?.windowToken
    if (windowToken == null) {
      // Throws if the fragment is detached and target gives no window token.
      windowToken = activity!!.currentFocus?.windowToken
    }
    if (windowToken != null) {
      imm?.hideSoftInputFromWindow(windowToken, 0)
    }
  }

  /**
   * Show software keyboard with focus on passed view
   *
   * @param view view to show keyboard
   */
  fun showSoftKeyboard(view: View) {
    if (activity == null)
      return
    // Posting to this thread's looper runs the focus and show requests after the current work
    // finishes.
    val mHandler = Handler()
    mHandler.post {
      view.requestFocus()
      val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
              as? InputMethodManager
      imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
  }

  /**
   * Log current exception and set passed Activity to callback
   *
   * @param activity The Activity that will be communicated via callback
   */
  override fun onAttach(activity: Context) {
    super.onAttach(activity)
    try {
      // If the host does not implement ActivityCallback, the error is only logged and
      // activityCallback stays unset, so openIntent will throw later.
      activityCallback = activity as ActivityCallback
    } catch (e: Exception) {
      Log.e(this.javaClass.simpleName, e.message, e)
    }
  }

  /**
   * Pass specific locale to the presenter in order to apply current localization
   */
  protected open fun applyLocale() {
    getPresenter<BasePresenter>()?.setLocale()
  }

  /**
   * Move the bottom view out of or back into the layout with a transition
   *
   * @param hideBottom true to place the bottom view below the parent's bottom edge
   * @param topViewId view that stays above the bottom view
   * @param bottomViewId view that is shown or hidden
   * @param view parent layout of both views
   */
  protected fun toggleBottomView(hideBottom: Boolean, topViewId: Int, bottomViewId: Int, view: ConstraintLayout) {
    val set = ConstraintSet()
    set.clone(view)
    if (hideBottom) {
      // Hiding ties the bottom view's top to the top view's bottom, and pins the top view to the
      // parent's bottom, so the bottom view sits below the parent's edge.
      set.clear(bottomViewId, ConstraintSet.BOTTOM)
      set.clear(topViewId, ConstraintSet.BOTTOM)
      set.connect(bottomViewId, ConstraintSet.TOP, topViewId, ConstraintSet.BOTTOM)
      set.connect(topViewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
    } else {
      // Showing pins the bottom view to the parent's bottom and ends the top view at the bottom
      // view's top. Old edges are cleared first so both constraints do not remain.
      set.clear(bottomViewId, ConstraintSet.TOP)
      set.clear(topViewId, ConstraintSet.BOTTOM)
      set.connect(bottomViewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
      set.connect(topViewId, ConstraintSet.BOTTOM, bottomViewId, ConstraintSet.TOP)
    }
    // Must come before applyTo so the constraint change is animated.
    TransitionManager.beginDelayedTransition(view)
    set.applyTo(view)
  }

  /**
   * Add TextWatcher that will update the clear icon of the passed EditText
   *
   * @param edt EditText that will  be managed
   */
  protected open fun addTextWatcher(edt: EditText) {
    // 0 means no left icon.
    addTextWatcherWithDrawable(0, edt)
  }

  /**
   * Pass WebView url with Fallback to callback
   *
   * @param url Page to show
   */
  protected fun openInCustomTab(url: String) {
    // Each activity ?: return exits silently if the fragment is detached while building the
    // intent.
    val intent = CustomTabsIntent.Builder()
            .setToolbarColor(ContextCompat.getColor(activity ?: return, R.color.primary_dark))
            .setStartAnimations(activity ?: return, R.anim.slide_out_bottom, R.anim.slide_nothing)
            .setExitAnimations(activity ?: return, R.anim.slide_nothing, R.anim.slide_in_top)
            .setShowTitle(true)
            .build()
    CustomTabActivityHelper.openCustomTab(
            activity ?: return,
            intent,
            Uri.parse(url),
            WebviewFallback())
  }

  /**
   * Open passed url in the app with passed package, or in Custom Tab if none is given
   * or no such app handles it
   *
   * @param url Page to show
   * @param activityPackageName package of the app that should handle the url
   * @param keyPackageName not used
   */
  protected fun openUrlInApp(url: String, activityPackageName: String?, keyPackageName: String?) {
    // Without a network, the "not found" message is shown and nothing opens, not even the Custom
    // Tab.
    if (!checkNetwork()) {
      return
    }
    val uri = Uri.parse(url)
    val intent = Intent(Intent.ACTION_VIEW, uri)
    if (activityPackageName == null) {
      openInCustomTab(url)
      return
    }
    val info = activity?.packageManager?.queryIntentActivities(intent, 0)
    // An empty result, like a non-empty result with no match, falls back to a Custom Tab.
    if (info == null || info.isEmpty()) {
      openInCustomTab(url)
      return
    }
    for (resolveInfo in info) {
      // Matches only an entry whose activityInfo is non-null and whose package equals
      // activityPackageName.
      if (!(resolveInfo.activityInfo == null || activityPackageName != resolveInfo.activityInfo
                      .packageName)) {
        intent.setPackage(resolveInfo.activityInfo.packageName)
        activity?.startActivity(intent)
        return
      }
    }
    openInCustomTab(url)
  }

  /**
   * Perform any actions needed to be taken on AppResume from saved state
   */
  open fun onRestoreFragment() {
    //In override
  }

  /**
   * Perform any actions needed to be taken on AppResume
   */
  open fun onResumeFromBackStack() {

  }

  /**
   * Pass search query to appropriate Activity
   *
   * @param search text that will be passed for searching
   */
  open fun onSearch(search: String) {
    //In override
  }

  /**
   * Call update for views of current screen if any needed
   */
  open fun updateScreen() {
    //In override
  }

  /**
   * Call update for views of current screen after theme changed
   */
  open fun updateTheme() {
    // Returns before the vBg background is updated if the fragment is detached.
    val progressBar = view?.findViewById<RelativeLayout?>(R.id.pbLoad)
    progressBar?.setBackgroundColor(ContextCompat.getColor(
            activity ?: return,
            if (isNight()) R.color.progress_night else R.color.progress))

    view?.findViewById<View?>(R.id.vBg)?.setBackgroundResource(if (isNight())
      R.drawable.bg_main_hight else R.drawable.bg_main)
  }

  /**
   * Assign any needed actions for current view
   */
  protected open fun initView() {
    updateTheme()

  }

  /**
   * Set up the views of the screen, called right after initView
   */
  protected open fun initViews() {
    //Override in child class
  }

  /**
   * Assign any needed listeners to current view
   */
  protected open fun initListeners() {
    //Override in child class
  }

  /**
   * Log and show passed String message
   *
   * @param error message that will be logged
   */
  override fun showError(error: String) {
    this.activity?.runOnUiThread {
      // The error is only logged, not shown to the user.
      showHideProgress(false)
      Log.e(javaClass.simpleName, error)
    }

  }

  /**
   * Hide/Show progress bar
   *
   * @param isShowHide pass true for showing progress, false for hiding
   */
  override fun showHideProgress(isShowHide: Boolean) {
    this.activity?.runOnUiThread {
      // May run after the view is destroyed, so the view is null-checked.
      if (view != null) {
        val pbLoad = view!!.findViewById<RelativeLayout>(R.id.pbLoad)
        if (pbLoad != null)
          pbLoad.visibility = if (isShowHide) View.VISIBLE else View.GONE
      }
    }
  }

  /**
   * Show passed message as Toast
   *
   * @param message String or id of String resource that will be shown
   */
  override fun showMessageError(message: Any?) {
    this.activity?.runOnUiThread {
      // message must be a String or an Int resource id. Null or any other type throws.
      val str = message as? String ?: getString(message as Int)
      Toast.makeText(activity, str, Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Show WarningError dialog with passed message
   *
   * @param message String or id of String resource that will be shown
   * @param listener instance of OnClickListener to process OK click, hides progress if null
   */
  override fun showMessageError(
          message: Any?,
          listener: DialogInterface.OnClickListener?) {
    this.activity?.runOnUiThread {
      DialogUtil.showWarningErrorDialog(
              activity ?: return@runOnUiThread,
              message as? String ?: getString(message as Int),
              listener ?: DialogInterface.OnClickListener { _, _ -> showHideProgress(false) })
    }
  }

  /**
   * Show WarningError dialog with passed message and custom listeners
   *
   * @param message id of String resource that will be shown
   * @param listener instance of OnClickListener to process OK click
   * @param dissmiss listener that will handle dissmiss action
   */
  override fun showMessageError(
          message: Int,
          listener: DialogInterface.OnClickListener,
          dissmiss: DialogInterface.OnDismissListener) {
    this.activity?.runOnUiThread {
      DialogUtil.showWarningErrorDialog(
              activity ?: return@runOnUiThread,
              getString(message),
              listener, dissmiss)
    }
  }

  /**
   * Set locale for passed language
   *
   * @param l Locale that will be applied
   */
  override fun setLocale(l: String) {
    var lang = l
    var isDefault = false
    // DEF resolves to the current default language for this call, but the presenter is told DEF so
    // it keeps following the default. Locale.getDefault() reflects any earlier setDefault made
    // here.
    if (lang == Setting.Default.DEF) {
      lang = Locale.getDefault().language
      isDefault = true
    }

    // Lowercased, so "EN" becomes "en".
    val locale = Locale(lang.toLowerCase())

    Locale.setDefault(locale)

    val config = resources.configuration
    config.setLocale(locale)
    resources.updateConfiguration(config, resources.displayMetrics)
    if (isDefault) {
      getPresenter<BasePresenter>()?.setLocale(Setting.Default.DEF)
    } else {
      getPresenter<BasePresenter>()?.setLocale(lang)
    }
  }

  /**
   * Called after the text of a watched EditText changed
   */
  open protected fun onTextEdited() {}

  /**
   * Check presence of network connection
   *
   * @return true if network exists
   */
  protected fun checkNetwork(): Boolean {
    val haveNetwork = isNetworkAvailable
    if (!haveNetwork) {
      showMessageError(R.string.not_found_lan)
    }
    return haveNetwork
  }

  /**
   * Pass params to generate static map url
   *
   * @param latitude latitude of point that will be centered on image
   * @param longitude longitude of point that will be centered on image
   * @return Generated url of static map image
   */
  protected fun getMapImage(latitude: Double? = 0.0, longitude: Double? = 0.0): String {
    // The order is longitude then latitude. For example, latitude 55.75 and longitude 37.62 give
    // ll=37.62,55.75. A null coordinate is printed as "null". The span and the 350x240 size are
    // fixed.
    return "https://static-maps.yandex.ru/1.x/?ll=$longitude,$latitude&spn=0.016457,0.00619&l=map&size="+
            "350,240&lang=$mapLang"
  }

  /**
   * Add TextWatcher that will apply Clear Icon and perform onTextEdited when text changes
   *
   * @param drawableRes drawable id to show as left icon
   * @param edt EditText that will  be managed
   */
  protected open fun addTextWatcherWithDrawable(drawableRes: Int, edt: EditText) {
    edt.addTextChangedListener(object : BaseEditTextListener {
      override fun afterTextChanged(editable: Editable?) {
        afterTxt(drawableRes, editable, edt)

        onTextEdited()
      }
    })
  }

  /**
   * Update current clear icon state and assign listener for clearing current edittext in future
   *
   * @param drawable drawable id to show as left icon
   * @param text current text of EditText
   * @param edt EditText in question
   */
  protected fun afterTxt(drawable: Int, text: CharSequence?, edt: EditText) {
    var listener: View.OnTouchListener? = null
    // The clear icon and its touch listener exist only while there is text. The listener is
    // replaced on every change, and null removes it.
    if (text != null && text.toString().isNotEmpty()) {
      edt.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, R.drawable.remove_text, 0)
      listener = object : DrawableClickListener.RightDrawableClickListener(edt) {
        override fun onDrawableClick(): Boolean {
          // Clearing triggers afterTextChanged again, which removes the icon and the listener.
          edt.setText("")
          return true
        }

      }
    } else {
      edt.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0)
    }
    edt.setOnTouchListener(listener)
  }

}
