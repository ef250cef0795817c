/*
 * Shows an about screen whose text entries and logo open external pages when tapped, and recolours
 * its title and link entries for night or day mode. The presenter is resolved from the Kodein
 * container when the fragment is constructed, with the fragment passed in as its view. The
 * overridden hooks each handle one job: getLayout picks the layout, initViews sets the iOS label,
 * initListeners wires one click handler per entry, and updateTheme applies colours. Most entries
 * pass a fixed URL to openInCustomTab, while the Play entry goes through openRate to reach the
 * store.
 */
package org.soldavio.strikecom.screen.fragment.other

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.fragment_about.*
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.presenter.other.AboutPresenter
import org.soldavio.strikecom.screen.view.other.AboutView
import org.soldavio.strikecom.util.isNight

class AboutFragment : BaseFragment(), AboutView {

    init {
        // Resolving the presenter in init means it exists before any lifecycle callback runs; `arg
        // = this` makes the fragment the view the presenter talks to.
        setPresenter(App.kodein.direct.instance<AboutView, AboutPresenter>(arg = this))
    }

    override fun getLayout(): Int {
        return R.layout.fragment_about
    }

    override fun updateTheme() {
        super.updateTheme()
        // Resolving a colour needs a context, so a detached fragment returns here before touching
        // any view and keeps its previous colours.
        val titleActivity = activity ?: return
        // Night mode gives the title white, and day mode gives it secondary_text.
        val titleColor = ContextCompat.getColor(titleActivity, if (isNight()) R.color.white else R.color.secondary_text)
        txtTitle?.setTextColor(titleColor)
        val linkActivity = activity ?: return
        // Every link entry shares one colour: red_4 at night, primary_dark by day.
        val linkColor = ContextCompat.getColor(linkActivity, if (isNight()) R.color.red_4 else R.color.primary_dark)
        txtTwitter?.setTextColor(linkColor)
        txtTelegram?.setTextColor(linkColor)
        txtInstagram?.setTextColor(linkColor)
        txtVk?.setTextColor(linkColor)
        txtApi?.setTextColor(linkColor)
        txtDonate?.setTextColor(linkColor)
        txtOk?.setTextColor(linkColor)
        txtPlay?.setTextColor(linkColor)
        txtIos?.setTextColor(linkColor)
        txtMatrix?.setTextColor(linkColor)
    }

    override fun initViews() {
        super.initViews()
        // The label is built at runtime from the app name, so an app named X shows "X [IOS]".
        txtIos?.text = "${getString(R.string.app_name)} [IOS]"
    }

    override fun initListeners() {
        // Each handler is attached only if its view exists in the inflated layout, because the
        // safe call skips missing views.
        txtTwitter?.setOnClickListener {
            openInCustomTab("https://twitter.com/examplecollective")
        }
        txtMatrix?.setOnClickListener {
            openInCustomTab("https://matrix.collective.example")
        }
        txtTelegram?.setOnClickListener {
            openInCustomTab("http://t-do.ru/examplecollective")
        }
        txtInstagram?.setOnClickListener {
            openInCustomTab("https://www.instagram.com/examplecollective/")
        }
        txtVk?.setOnClickListener {
            openInCustomTab("https://vk.com/examplecollective")
        }
        txtOk?.setOnClickListener {
            openInCustomTab("https://ok.ru/examplecollective")
        }
        txtDonate?.setOnClickListener {
            openInCustomTab("https://vk.com/topic-100000000_10000000")
        }
        txtIos?.setOnClickListener {
            openInCustomTab("https://apps.apple.com/app/idYOUR_APP_STORE_ID")
        }
        txtApi?.setOnClickListener {
            openInCustomTab("https://collective.example/apk/docs/#/")
        }
        txtWeb?.setOnClickListener {
            openInCustomTab("https://www.collective.example/about")
        }
        imgLogo?.setOnClickListener {
            openInCustomTab("https://www.collective.example/")
        }
        txtPlay?.setOnClickListener {
            // The Play entry is the only one that skips openInCustomTab, so it can try a store app
            // first.
            openRate()
        }
    }

    private fun openRate() {
        try {
            // The market: scheme is handled only by an installed store app, and startActivity
            // throws ActivityNotFoundException when nothing can resolve it.
            val uri = Uri.parse("market://details?id=${activity?.packageName}")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            // No store app installed: open the store page in a browser instead
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=${activity?.packageName}")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

}
