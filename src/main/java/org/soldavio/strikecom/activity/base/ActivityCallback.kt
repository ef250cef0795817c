/*
 * Declares what a fragment can ask of its host: permission checks and requests that report to a
 * PermissionListener, opening fragments and activities, keyboard, title, drawer and theme updates,
 * and Play Services checks.
 */
package org.soldavio.strikecom.activity.base

import android.content.Intent
import android.os.Bundle
import org.soldavio.strikecom.screen.fragment.base.BaseFragment

/**
 * What a BaseFragment asks of its host activity; BaseActivity implements it.
 */
interface ActivityCallback {
    fun acquireGooglePlayServices()
    fun checkPermission(vararg permissions: String): Boolean
    fun hideSoftKeyboard()
    fun isGooglePlayServicesAvailable(): Boolean
    fun isPermissionGranted(vararg permissions: String): Boolean
    fun openFragment(fragmentClass: Class<out BaseFragment>, addToBackStack: Boolean, args: Bundle?)
    fun openNewActivity(intent: Intent)
    fun openPermission(listener: PermissionListener, vararg permissions: String)
    fun openPermissionBase(isRepeat: Boolean, listener: PermissionListener, vararg permissions: String)
    fun openResultActivity(intent: Intent, code: Int)
    /**
     * Takes no back-stack flag, unlike openFragment; the setting and source activities call it
     * from startNewTask with their intent extras as args.
     */
    fun openRootFragment(fragmentClass: Class<out BaseFragment>, args: Bundle?)
    fun openSendPostWithChecking()
    fun setTitle(title: Any)
    fun updateDrawer()
    fun updateTheme()
}
