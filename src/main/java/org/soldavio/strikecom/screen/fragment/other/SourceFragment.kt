/*
 * Displays a web page in an embedded WebView. initViews configures the view with JavaScript, DOM
 * storage, a wide viewport and zoom controls, and setData loads the URL supplied by the presenter.
 * An inner WebViewClient keeps the page inside the view and toggles a progress bar around each
 * navigation. The theme hook is left empty.
 */
package org.soldavio.strikecom.screen.fragment.other

import android.annotation.SuppressLint
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.android.synthetic.main.fragment_source.*
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.presenter.other.SourcePresenter
import org.soldavio.strikecom.screen.view.other.SourceView

class SourceFragment : BaseFragment(), SourceView {

    init {
        setPresenter(App.kodein.direct.instance<SourceView, SourcePresenter>(arg = this))
    }

    override fun getLayout(): Int {
        return R.layout.fragment_source
    }

    /**
     * This override does not call super, so none of the base class's theme handling runs for this
     * screen.
     */
    override fun updateTheme() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initViews() {
        // The client must be set here so that links tapped inside the page stay in this WebView
        // and drive the spinner.
        wvMain?.webViewClient =
            AboutWebViewClient()
        wvMain?.settings?.javaScriptEnabled = true
        wvMain?.settings?.loadWithOverviewMode = true
        wvMain?.settings?.useWideViewPort = true
        wvMain?.settings?.setSupportZoom(true)
        wvMain?.settings?.builtInZoomControls = true
        wvMain?.settings?.domStorageEnabled = true
    }

    override fun setData(url: String?) {
        // A null URL is ignored and whatever page is already shown stays.
        wvMain?.loadUrl(url ?: return)
    }

    private inner class AboutWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // Returning false lets the WebView load the requested URL itself; the spinner shows
            // until the new page is drawn.
            pbLoad?.visibility = View.VISIBLE
            return false
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // When the WebView reports no original URL for the page that just finished, the same
            // URL is loaded again.
            if (view.originalUrl == null) {
                view.loadUrl(url)
            }
        }

        override fun onPageCommitVisible(
            view: WebView?,
            url: String?
        ) {
            super.onPageCommitVisible(view, url)
            // The spinner is hidden when the new content first becomes visible, rather than when
            // loading fully finishes, so it disappears as soon as the page appears.
            pbLoad?.visibility = View.GONE
        }

    }

}
