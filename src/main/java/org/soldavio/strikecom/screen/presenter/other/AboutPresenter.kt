/*
 * Binds an AboutView to BasePresenter and leaves initData empty, so it reads neither saved state
 * nor arguments.
 */
package org.soldavio.strikecom.screen.presenter.other

import android.content.Context
import android.os.Bundle
import org.soldavio.strikecom.screen.presenter.base.BasePresenter
import org.soldavio.strikecom.screen.view.other.AboutView

class AboutPresenter(view: AboutView) : BasePresenter(view){
    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
    }
}
