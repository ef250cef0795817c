/*
 * Passes the string under "id" in the arguments to the SourceView, or null when the arguments or
 * the key are missing. Saved state is ignored.
 */
package org.soldavio.strikecom.screen.presenter.other

import android.content.Context
import android.os.Bundle
import org.soldavio.strikecom.screen.presenter.base.BasePresenter
import org.soldavio.strikecom.screen.view.other.SourceView

class SourcePresenter(view: SourceView) : BasePresenter(view) {
    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        (view as SourceView?)?.setData(arguments?.getString("id"))
    }
}
