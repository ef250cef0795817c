/*
 * Declares a screen contract that launches a nullable sign-in Intent and reports finished
 * authentication.
 */
package org.soldavio.strikecom.screen.view.setting

import android.content.Intent
import org.soldavio.strikecom.screen.view.base.BaseView

interface AuthView: BaseView {
    fun signInGoogle(intent: Intent?)
    fun onAuth()
}
