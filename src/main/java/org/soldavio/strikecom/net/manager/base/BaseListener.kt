package org.soldavio.strikecom.net.manager.base

/**
 * Interface base listener presenter
 */
interface BaseListener {

  /**
   * Show error message
   */
  fun showError(text: String)

  /**
   * Show message by resource
   */
  fun showError(text: Int)

  /**
   * Show and hide progressbar
   */
  fun showHideProgress(isShowHide: Boolean)

  /**
   * Data is loaded
   */
  fun onLoaded()

  /**
   * Network status error
   */
  fun onDisableNet()

  /**
   * Auth status error
   */
  fun onAuthError()
}
