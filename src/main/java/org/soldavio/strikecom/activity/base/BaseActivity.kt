/*
 * Serves as the shared base for the app's screens. It inflates the layout, places BaseFragment
 * instances into R.id.container and manages their back stack, and it forwards results, restored
 * state and theme changes to those fragments. onCreate assigns fragmentManager before initViews,
 * initData and startScreen run, and the navigation methods read it from then on. Every fragment
 * opens through openFragment, which hides the keyboard, adds or replaces the fragment in one
 * transaction and then calls onFragmentOpened. Subclasses react through onBackStackChanged,
 * handleRootBackPress and startNewTask, and permission requests go through RxPermissions, with
 * isStartSetting keeping a single settings dialog on screen.
 */
package org.soldavio.strikecom.activity.base

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.tbruyelle.rxpermissions2.RxPermissions

import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.source.CustomTabActivityHelper
import org.soldavio.strikecom.activity.source.WebviewFallback
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.util.isNight

abstract class BaseActivity : BaseWithLocaleActivity(), ActivityCallback {

    /**
     * Holds supportFragmentManager once onCreate has run and is null before that; openScreen and
     * openRootFragment dereference it with !!.
     */
    private var fragmentManager: FragmentManager? = null
    /**
     * True while the permission-settings dialog is shown, so a second permanently denied
     * permission in the same request opens no further dialog; both dialog buttons reset it.
     */
    private var isStartSetting = false

    /**
     * Instantiates the class through its no-argument constructor, so a fragment without one throws
     * here and the error ends in openScreen's catch. Options menus are enabled on every fragment
     * created this way.
     */
    private fun createFragment(fragmentClass: Class<out BaseFragment>,
                               args: Bundle?): BaseFragment {
        val fragment = fragmentClass.newInstance()
        fragment.setHasOptionsMenu(true)
        fragment.arguments = args
        return fragment
    }

    /**
     * Определяет доступ к интернету
     */
    private fun isNetworkAvailable(): Boolean {
        // Yields false when the service cast fails, when there is no active network, or when the
        // active network isn't connected.
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val info = manager?.activeNetworkInfo
        return info != null && info.isConnected
    }

    private fun openFragment(fragmentClass: Class<out BaseFragment>,
                             addToBackStack: Boolean,
                             args: Bundle?,
                             isReplace: Boolean) {
        // onFragmentOpened runs after openScreen even when openScreen logged an exception and
        // opened nothing.
        openScreen(fragmentClass, addToBackStack, args, isReplace)
        onFragmentOpened()
    }

    private fun openScreen(fragmentClass: Class<out BaseFragment>,
                           addToBackStack: Boolean,
                           args: Bundle?,
                           isReplace: Boolean) {
        hideSoftKeyboard()
        try {
            // Tells the subclass the stack is no longer at its root before the new fragment goes
            // in; with an empty stack no call is made.
            if (supportFragmentManager.backStackEntryCount > 0) {
                onBackStackChanged(false)
            }
            val fragment = createFragment(fragmentClass, args)
            // The simple class name is the tag, so two instances of one fragment class share the
            // same tag.
            val tag = fragment.javaClass.simpleName
            val transaction = fragmentManager!!.beginTransaction()
            // Custom animations apply only to added fragments; a replace, as openRootFragment
            // uses, switches without them.
            if (!isReplace) setTransitionAnimations(transaction)
            if (isReplace) {
                transaction.replace(R.id.container, fragment, tag)
            } else {
                transaction.add(R.id.container, fragment, tag)
            }
            // Without a back-stack entry the fragment can't be popped by onBackPressed, which
            // counts entries to decide when to finish.
            if (addToBackStack) transaction.addToBackStack(null)
            transaction.commit()
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, Log.getStackTraceString(e), e)
        }
    }

    /**
     * Only BaseFragment instances get onRestoreFragment; other fragments in the manager are
     * skipped.
     */
    private fun restoreFragments() {
        supportFragmentManager.fragments
            .asSequence()
            .filterNotNull()
            .filterIsInstance<BaseFragment>()
            .toList()
            .forEach { it.onRestoreFragment() }
    }

    private fun showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode: Int) {
        val availability = GoogleApiAvailability.getInstance()
        // REQUEST_GOOGLE_PLAY_SERVICES is the request code used for the resolution the dialog
        // starts; a null dialog shows nothing.
        val dialog = availability.getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES)
        dialog?.show()
    }

    private fun showMessage(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun startScreen(savedInstanceState: Bundle?) {
        // After a recreation the fragment manager has already restored the fragments, so they are
        // only notified and no new start screen is built.
        if (savedInstanceState != null) {
            restoreFragments()
            return
        }
        // A fresh launch calls startNewTask only when the manager holds no fragments yet.
        if (fragmentManager?.fragments?.isEmpty() == true) {
            startNewTask()
        }
    }

    /**
     * Default animation set for added fragments; BaseAnimationActivity uses the same resources for
     * activity transitions.
     */
    protected open fun setTransitionAnimations(transaction: FragmentTransaction?) {
        transaction?.setCustomAnimations(
                R.anim.slide_out_right, R.anim.slide_in_right_slow,
                R.anim.slide_out_left_fast, R.anim.slide_in_left)
    }

    /**
     * Callback срабатывающий после открытия фрагмента
     */
    protected open fun onFragmentOpened() {}

    /**
     * Событие изменения бекстека
     */
    protected open fun onBackStackChanged(isRoot: Boolean) = Unit


    /**
     * Shows the Play services resolution dialog only for errors the user can resolve; for any
     * other result code nothing happens.
     */
    override fun acquireGooglePlayServices() {
        val availability = GoogleApiAvailability.getInstance()
        val code = availability.isGooglePlayServicesAvailable(this)
        if (availability.isUserResolvableError(code))
            showGooglePlayServicesAvailabilityErrorDialog(code)
    }

    /**
     * Проверяет есть ли указанные permissions
     */
    override fun checkPermission(vararg permissions: String): Boolean {
        // An empty permission list skips the loop and yields true; the first permission that isn't
        // granted returns false.
        for (permission in permissions) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false
        }
        return true
    }

    /**
     * Скрывает клавиатуру
     */
    override fun hideSoftKeyboard() {
        // Handler() binds to the calling thread's looper, so the focus check waits until the
        // current message finishes; with no focused view or window token nothing is hidden.
        val handler = Handler()
        handler.post {
            val view = currentFocus
            val token = view?.windowToken
            if (token != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(token, 0)
            }
        }
    }

    /**
     * True only for ConnectionResult.SUCCESS; every other status code gives false.
     */
    override fun isGooglePlayServicesAvailable(): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        return availability.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    }

    /**
     * Проверяет есть ли указанные permissions
     */
    override fun isPermissionGranted(vararg permissions: String): Boolean {
        for (permission in permissions) {
            // Unlike checkPermission, this asks ContextCompat.checkSelfPermission, which checks
            // this app's own process.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each top-level fragment receives every result, so fragments see results carrying any
        // requestCode.
        supportFragmentManager.fragments.forEach {
            it?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        hideSoftKeyboard()
        // A missing manager counts as 1, so back then behaves like a press on the root entry.
        val count = fragmentManager?.backStackEntryCount ?: 1
        if (count == 1) {
            // With one entry left, popping would empty the container, so the activity finishes
            // unless the subclass consumes the press.
            if (handleRootBackPress()) return
            finish()
            return
        }
        super.onBackPressed()

        fragmentManager?.run {
            // If a fragment is still in the container, it is told it is visible again and the
            // subclass learns whether only one entry remains; an empty container finishes the
            // activity.
            if (findFragmentById(R.id.container) != null) {
                (findFragmentById(R.id.container) as? BaseFragment)?.onResumeFromBackStack()
                onBackStackChanged(fragmentManager != null && fragmentManager!!.backStackEntryCount == 1)
                return
            }
        }
        finish()
    }

    /**
     * Аналог {@link #onBackPressed}, но при вызове только если в бекстеке всего 1 запись.
     * @return Если вернет false, то выполнится finish()
     */
    protected open fun handleRootBackPress(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transition and locale are applied before setContentView, so the layout is inflated after
        // both.
        applyOpenTransition()
        applyLocale()
        setContentView(getLayoutResId())
        // The background view is optional, and layouts without vBg skip this; isNight() picks
        // between the two drawables.
        findViewById<View>(R.id.vBg)?.setBackgroundResource(if (isNight()) R.drawable.bg_main_hight else R.drawable.bg_main)
        // Must be set before initViews, initData and startScreen, since subclasses may open
        // fragments there.
        fragmentManager = supportFragmentManager
        initViews()
        initData()
        startScreen(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent for startNewTask and subclasses.
        setIntent(intent)
        val isEmpty = fragmentManager?.fragments?.isEmpty() == true
        // Rebuilds when nothing is shown or when the intent carries UPDATE_SCREEN = true, as
        // openNewActivity and openResultActivity set it; a missing extra counts as false.
        if (isEmpty || intent?.extras?.getBoolean(UPDATE_SCREEN, false) ?: false){
            startNewTask()
        }
    }

    override fun onPause() {
        // The close transition is overridden on every pause, not only when the activity finishes.
        applyCloseTransition()
        super.onPause()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Forwards the restored bundle to each BaseFragment after the superclass has restored its
        // own state.
        supportFragmentManager.fragments.forEach {
            if (it is BaseFragment) it.onRestoreInstanceState(savedInstanceState)
        }
    }

    override fun openFragment(fragmentClass: Class<out BaseFragment>,
                              addToBackStack: Boolean,
                              args: Bundle?) {
        // The public entry always adds rather than replaces, so the previous fragment stays under
        // the new one.
        openFragment(fragmentClass, addToBackStack, args, false)
    }

    override fun openNewActivity(intent: Intent) {
        // Flags the intent so that an existing instance receiving it through onNewIntent rebuilds
        // its start screen.
        intent.putExtra(UPDATE_SCREEN, true)
        startActivity(intent)
    }

    override fun openPermission(
            listener: PermissionListener,
            vararg permissions: String) {
        when {
            // Asks only when some permission is missing; openPermissionBase gets isRepeat false,
            // so a rationale case there reports onError instead of asking again.
            isPermissionGranted(*permissions) -> listener.onComplete()
            else -> openPermissionBase(false, listener, *permissions)
        }
    }

    /**
     * Запрашивает указанные разрешения
     */
    override fun openPermissionBase(
            isRepeat: Boolean,
            listener: PermissionListener,
            vararg permissions: String) {
        // Counts down once per granted result: two permissions granted in turn take it 2, 1, 0,
        // and onComplete fires once, at 0.
        var count = permissions.size

        val rxPermissions = RxPermissions(this)
        rxPermissions
            .requestEach(*permissions)
            .subscribe { permission ->
                when {
                    permission.granted -> {
                        count -= 1
                        if (count == 0) listener.onComplete()
                    }
                    // Denied but still askable: with isRepeat the whole set is requested again
                    // through openPermission, which passes isRepeat false, so the chain repeats at
                    // most once.
                    permission.shouldShowRequestPermissionRationale -> when {
                        isRepeat -> openPermission(listener, *permissions)
                        else -> listener.onError()
                    }
                    else -> when {
                        // Denied with "don't ask again": only the first such result opens the
                        // settings dialog, and later ones are ignored while isStartSetting is
                        // true.
                        isStartSetting.not() -> {
                            isStartSetting = true
                            listener.onError()
                            DialogUtil.showErrorPermissionDialog(this,
                                    DialogInterface.OnClickListener { dialog, _ ->
                                        val myAppSettings = Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.parse("package:$packageName"))
                                        // Opens this app's details page in system settings.
                                        startActivity(myAppSettings)
                                        dialog.dismiss()
                                        isStartSetting = false

                                    },
                                    DialogInterface.OnClickListener { dialog, _ ->
                                        dialog.dismiss()
                                        listener.onError()
                                        isStartSetting = false
                                    })
                        }
                    }
                }
            }
    }

    override fun openResultActivity(intent: Intent, code: Int) {
        // Carries the same flag as openNewActivity; the result comes back through
        // onActivityResult, which forwards it to the fragments.
        intent.putExtra(UPDATE_SCREEN, true)
        startActivityForResult(intent, code)
    }

    /**
     * Открывает рутовую вкладку с удалением всего стека
     */
    override fun openRootFragment(fragmentClass: Class<out BaseFragment>,
                                  args: Bundle?) {
        (0 until fragmentManager!!.backStackEntryCount)
                .map { currentFragmentManager!!.getBackStackEntryAt(it).id }
                .forEach {
                    // Entry ids are collected from the count at call time, then each is popped
                    // inclusively.
                    currentFragmentManager!!.popBackStack(it, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
        // Replaced and added to the back stack, so the new root becomes the single entry that
        // onBackPressed treats as the root.
        openFragment(fragmentClass, true, args, true)
        // Called last, so it overrides any false that openScreen sent while entries were still
        // counted.
        onBackStackChanged(true)
    }

    /**
     * Subclasses read the manager through this getter; it is null until onCreate assigns it.
     */
    protected val currentFragmentManager: FragmentManager?
        get() = fragmentManager

    protected open fun getLayoutResId(): Int = R.layout.activity_main

    protected open fun initViews() = Unit

    protected open fun initData() = Unit

    override fun openSendPostWithChecking() = Unit

    override fun setTitle(title: Any) {
        if (title is Int) {
            // An Int is taken as a string resource id; values of types other than Int or String
            // are ignored.
            findViewById<TextView>(R.id.toolbar)?.setText(title)
            return
        }
        if (title is String) findViewById<TextView>(R.id.toolbar)?.text = title
    }

    /**
     * Создание базового фрагмента
     */
    abstract fun startNewTask()

    protected fun checkNetworkAvailable(): Boolean {
        val result = isNetworkAvailable()
        // Also shows a short toast when offline, so callers need only the returned flag.
        if (result.not()) showMessage(R.string.not_found_lan)
        return result
    }

    override fun updateDrawer() = Unit

    protected open fun prepareDrawer() = Unit

    override fun updateTheme() {
        // Uses the same background choice as onCreate, then each BaseFragment refreshes its own
        // theme.
        findViewById<View>(R.id.vBg)?.setBackgroundResource(if (isNight()) R.drawable.bg_main_hight else R.drawable.bg_main)
        supportFragmentManager.fragments.forEach {
            if (it is BaseFragment) {
                it.updateTheme()
            }
        }
    }

    protected fun openCustomTab(url: String) {
        val intent = CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(this, R.color.primary_dark))
                .setStartAnimations(this, R.anim.slide_out_bottom, R.anim.slide_nothing)
                .setExitAnimations(this, R.anim.slide_nothing, R.anim.slide_in_top)
                .setShowTitle(true)
                .build()
        // WebviewFallback is handed to CustomTabActivityHelper for the case where a custom tab
        // can't be opened.
        CustomTabActivityHelper.openCustomTab(this, intent, Uri.parse(url), WebviewFallback())
    }

    companion object {
        /**
         * Request code passed to the Play services error dialog.
         */
        const val REQUEST_GOOGLE_PLAY_SERVICES = 1333
        /**
         * Intent extra key read in onNewIntent.
         */
        const val UPDATE_SCREEN = "screenUpdate"
    }

    /**
     * Hooks called from onCreate and onPause; here they do nothing, and subclasses supply
     * overridePendingTransition calls.
     */
    protected open fun applyOpenTransition() = Unit

    protected open fun applyCloseTransition() = Unit

}
