/*
 * Runs the settings screen as the view side of a presenter pair. The fragment builds its controls
 * and sends user actions (language choice, theme switch, log out, admin loading) to the presenter,
 * and sends screen changes to activityCallback. The presenter calls back through initAuth,
 * initAdmin, showExtraLoad and onReload to fill in the views. The language spinner is built from
 * parallel resource arrays, trimmed to locales the system reports. Theme changes recolour the
 * views in place rather than recreating them.
 */
package org.soldavio.strikecom.screen.fragment.setting

import android.content.Intent
import android.content.res.Resources
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.bumptech.glide.request.RequestOptions
import com.makeramen.roundedimageview.RoundedImageView
import jp.wasabeef.glide.transformations.BlurTransformation
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.other.AboutActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.activity.post.PostsModerateActivity
import org.soldavio.strikecom.activity.setting.AuthActivity
import org.soldavio.strikecom.activity.setting.SettingPushActivity
import org.soldavio.strikecom.activity.setting.UpdateUserActivity
import org.soldavio.strikecom.adapter.spinner.SpinerWithOutAdapter
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.net.response.setting.User
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.presenter.setting.SettingPresenter
import org.soldavio.strikecom.screen.view.setting.SettingView
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.util.isNight
import org.soldavio.strikecom.util.loadImage

class SettingFragment : BaseFragment(), SettingView {

    init {
        // The presenter is resolved from Kodein with this fragment as its argument at construction
        // time. Every later call casts it to SettingPresenter? and uses ?., so a missing or
        // different binding turns those calls into silent no-ops.
        presenter = App.kodein.direct.instance<SettingView, SettingPresenter>(arg = this)
    }

    /**
     * langs, langsCodes and langsIcon are parallel lists, so index i in each describes the same
     * language. Every removal below must therefore hit all three lists at the same index, or
     * names, codes and flags drift apart.
     */
    private fun initLang() {
        val activeLang = (presenter as SettingPresenter?)?.getCode()
        val locales = Resources.getSystem().assets.locales
        val langs = resources.getStringArray(R.array.lang_setting).toMutableList()
        val langsCodes = resources.getStringArray(R.array.code_setting).toMutableList()
        val langsIcon = mutableListOf(R.drawable.ic_russia, R.drawable.ic_usa, R.drawable.ic_german, R.drawable.ic_spain, R.drawable.ic_gl)

        // Drop optional languages the system has no locale for
        if (!locales.contains(langsCodes[2])) {
            // Removing index 2 shifts the next entry into index 2, which is why the nested check
            // tests the same index again. With entries A–E, if C and D both lack a system locale,
            // the list ends as A, B, E.
            langs.removeAt(2)
            langsCodes.removeAt(2)
            langsIcon.removeAt(2)

            if (!locales.contains(langsCodes[2])) {
                langs.removeAt(2)
                langsCodes.removeAt(2)
                langsIcon.removeAt(2)
            }
        }

        // The size guard is needed because earlier removals may have shortened the lists. With
        // A–E: if C was dropped but D kept, index 3 now holds E; if C was kept, index 3 holds D
        // and E is not tested.
        if (langsCodes.size > 3 && !locales.contains(langsCodes[3])) {
            langs.removeAt(3)
            langsCodes.removeAt(3)
            langsIcon.removeAt(3)
        }

        val itemsLang = mutableListOf<FieldItem>()
        // This stays 0 when activeLang is null or matches no remaining code, so the first entry is
        // selected.
        var selectedPosition = 0
        activity.let { act ->
            langs.forEachIndexed { index, _ ->
                itemsLang.add(FieldItem(langsCodes[index], langs[index], langsIcon[index]))
                if (langsCodes[index] == activeLang) {
                    selectedPosition = index
                }
            }
            // The elvis return leaves initLang entirely when the fragment has no activity. In that
            // case the selection and listener below are never set either.
            view?.findViewById<Spinner>(R.id.spLang)?.adapter = SpinerWithOutAdapter(act ?: return, itemsLang)
        }

        // The initial selection is applied before the listener is attached, so this call itself
        // does not reach changeLocale.
        view?.findViewById<Spinner>(R.id.spLang)?.setSelection(selectedPosition, false)
        view?.findViewById<Spinner>(R.id.spLang)?.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The progress indicator is cleared again by showHideProgress(false), which is
                // called at the end of initAuth and of updateFields.
                showHideProgress(true)
                // An item with a null type falls back to Setting.Default.RU.
                val locale = itemsLang[position].type ?: Setting.Default.RU
                (presenter as SettingPresenter?)?.changeLocale(locale)
                activityCallback.updateDrawer()
            }
        }
    }

    /**
     * Does nothing without a network connection or an attached activity, because the presenter
     * needs the activity to log out.
     */
    private fun logOut() {
        if (!checkNetwork()) return

        (presenter as SettingPresenter?)?.logOut(activity ?: return)
    }

    private fun openAboutScreen() {
        activityCallback.openNewActivity(Intent(activity, AboutActivity::class.java))
    }

    private fun openAdminScreen() {
        if (!checkNetwork()) return

        val intent = Intent(activity, PostsModerateActivity::class.java)
        // The request code is PostActivity.CODE_UPDATE, so the result of the moderation screen
        // comes back under that code.
        activityCallback.openResultActivity(intent, PostActivity.CODE_UPDATE)
    }

    private fun openComplainsScreen() {
    }

    private fun openUpdateProfile() {
        if (!checkNetwork()) return
        // Only a true result from isNoAuth stops here. A null presenter makes the comparison
        // false, so the screen still opens.
        if ((presenter as SettingPresenter?)?.isNoAuth() == true) return

        val intent = Intent(activity, UpdateUserActivity::class.java)
        // Profile update and sign-in share request code 1313, so their results cannot be told
        // apart by code alone.
        activityCallback.openResultActivity(intent, 1313)
    }

    private fun signIn() {
        if (!checkNetwork()) return

        val intent = Intent(activity, AuthActivity::class.java)
        activityCallback.openResultActivity(intent, 1313)
    }

    override fun getLayout() = R.layout.fragment_setting

    /**
     * count goes to the messages badge and compl to the complaints badge, both as plain numbers.
     */
    override fun initAdmin(count: Int, compl: Int) {
        view?.findViewById<TextView>(R.id.txtMessages)?.text = count.toString()
        view?.findViewById<TextView>(R.id.txtComplains)?.text = compl.toString()
    }

    /**
     * A null user means signed out: the sign-in block shows, and the logged-in block and the
     * log-out button hide. The messages row appears only when user.admin equals 1.
     */
    override fun initAuth(user: User?) {
        view?.findViewById<LinearLayout>(R.id.llSignIn)?.isVisible = user == null
        view?.findViewById<LinearLayout>(R.id.llLogged)?.isVisible = user != null
        view?.findViewById<RelativeLayout>(R.id.rlMessages)?.isVisible = user?.admin == 1
        view?.findViewById<RelativeLayout>(R.id.rlComplains)?.isVisible = false
        view?.findViewById<TextView>(R.id.btnLogOut)?.isVisible = user != null
        view?.findViewById<TextView>(R.id.txtDateEvent)?.text = user?.name
        // This is true both for a null user and for a null or empty image, and in both cases the
        // bundled placeholders are used instead of a download.
        if (user?.image.isNullOrEmpty()) {
            view?.findViewById<RoundedImageView>(R.id.imgMain)?.setImageResource(R.drawable.ic_user)
            view?.findViewById<ImageView>(R.id.imgBack)?.setImageResource(R.drawable.bg_trans)
        } else {
            view?.findViewById<RoundedImageView>(R.id.imgMain)
                ?.loadImage(url = user?.image, error = R.drawable.ic_user)
            view?.findViewById<ImageView>(R.id.imgBack)
                ?.loadImage(
                    url = user?.image,
                    error = R.drawable.bg_trans,
                    placeholder = R.drawable.bg_trans,
                    option = RequestOptions.bitmapTransform(BlurTransformation(15, 3))
                )
        }

        showHideProgress(false)
    }

    fun loadAdmin() {
        (presenter as SettingPresenter?)?.loadAdmin()
    }

    /**
     * Text is re-read only after applyLocale, so the setText calls in updateFields resolve strings
     * for the newly applied locale.
     */
    override fun onReload() {
        applyLocale()
        updateFields()
    }

    override fun showExtraLoad(isShow: Boolean) {
        view?.findViewById<RelativeLayout>(R.id.rlLoadExtra)?.isVisible = isShow
    }

    /**
     * Each `activity ?: return` leaves the whole method when the fragment is detached. Any views
     * after that point keep their old colours.
     */
    override fun updateTheme() {
        super.updateTheme()

        val color = ContextCompat.getColor(
            activity ?: return,
            if (isNight()) R.color.red_4 else R.color.primary_dark
        )
        view?.findViewById<TextView>(R.id.btnLogOut)?.setTextColor(color)

        val backgroundResId =
            if (isNight()) R.color.progress_map_night else R.color.progress_map
        view?.findViewById<LinearLayout>(R.id.llRoot)?.setBackgroundResource(backgroundResId)
        view?.findViewById<LinearLayout>(R.id.llSignIn)?.setBackgroundResource(backgroundResId)
        view?.findViewById<LinearLayout>(R.id.llLogged)?.setBackgroundResource(backgroundResId)
        view?.findViewById<LinearLayout>(R.id.llAbout)?.setBackgroundResource(backgroundResId)

        val textColor =
            ContextCompat.getColor(
                activity ?: return,
                if (isNight()) R.color.white else R.color.secondary_text
            )
        view?.findViewById<TextView>(R.id.txtVersion)?.setTextColor(textColor)
        view?.findViewById<TextView>(R.id.txtTitleAbout)?.setTextColor(textColor)
        view?.findViewById<TextView>(R.id.txtTitleBase)?.setTextColor(textColor)

        // One arrow drawable is shared by all the row buttons and the two row images, so day and
        // night each need only a single resource.
        val resId = if (isNight()) R.drawable.ic_open_white else R.drawable.ic_open
        view?.findViewById<TextView>(R.id.btnProfile)
            ?.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0)
        view?.findViewById<TextView>(R.id.btnLogIn)
            ?.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0)
        view?.findViewById<TextView>(R.id.btnPush)
            ?.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0)
        view?.findViewById<TextView>(R.id.btnAbout)
            ?.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0)
        view?.findViewById<TextView>(R.id.btnPolytics)
            ?.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0)

        view?.findViewById<ImageView>(R.id.imgComp)?.setImageResource(resId)
        view?.findViewById<ImageView>(R.id.imgMessages)?.setImageResource(resId)

        // Redrawing the spinner rows lets the adapter's item views pick up the new colours. The
        // safe cast skips this if the spinner holds some other adapter type.
        val spinerAdapter = view?.findViewById<Spinner>(R.id.spLang)?.adapter as? SpinerWithOutAdapter
        spinerAdapter?.notifyDataSetChanged()
    }

    override fun initViews() {
        super.initViews()
        // initLang looks up the spinner through view, so it has to run here, once the layout
        // exists.
        initLang()
        view?.findViewById<TextView>(R.id.txtVersion)?.text =
            getString(R.string.splash_version, "3.2.6")
    }

    override fun initListeners() {
        view?.findViewById<TextView>(R.id.btnProfile)?.setOnClickListener { openUpdateProfile() }
        view?.findViewById<RoundedImageView>(R.id.imgMain)
            ?.setOnClickListener { openUpdateProfile() }
        view?.findViewById<TextView>(R.id.btnLogIn)?.setOnClickListener { signIn() }
        view?.findViewById<TextView>(R.id.btnLogOut)?.setOnClickListener { logOut() }
        view?.findViewById<TextView>(R.id.btnPush)?.setOnClickListener {
            val intent = Intent(activity, SettingPushActivity::class.java)
            activityCallback.openNewActivity(intent)
        }
        view?.findViewById<RelativeLayout>(R.id.rlMessages)?.setOnClickListener { openAdminScreen() }
        view?.findViewById<RelativeLayout>(R.id.rlAbout)?.setOnClickListener { openAboutScreen() }
        view?.findViewById<RelativeLayout>(R.id.rlComplains)
            ?.setOnClickListener { openComplainsScreen() }
        view?.findViewById<RelativeLayout>(R.id.rlPolytics)
            ?.setOnClickListener { openInCustomTab("https://app-site.example/privacy_policy.html") }
        // The checked state is set before the listener is attached, so reflecting the current
        // theme does not trigger setTheme.
        view?.findViewById<SwitchCompat>(R.id.swMain)?.isChecked = isNight()
        view?.findViewById<SwitchCompat>(R.id.swMain)
            ?.setOnCheckedChangeListener { _, isNight ->
                (presenter as SettingPresenter?)?.setTheme(isNight)
                activityCallback.updateTheme()
            }
    }

    /**
     * A locale change does not re-inflate the layout, so every visible label is set again from its
     * string resource. The version line is rebuilt too because it comes from a formatted string.
     */
    private fun updateFields() {
        view?.findViewById<TextView>(R.id.btnPush)?.setText(R.string.setting_push)
        view?.findViewById<TextView>(R.id.btnMessages)?.setText(R.string.setting_moderating)
        view?.findViewById<TextView>(R.id.btnComplains)?.setText(R.string.popup_complain)
        view?.findViewById<TextView>(R.id.btnPolytics)?.setText(R.string.setting_polytics)
        view?.findViewById<TextView>(R.id.btnAbout)?.setText(R.string.menu_about)
        view?.findViewById<TextView>(R.id.btnLogOut)?.setText(R.string.setting_log_out)
        view?.findViewById<TextView>(R.id.btnProfile)?.setText(R.string.menu_post_edit)
        view?.findViewById<TextView>(R.id.btnLogIn)?.setText(R.string.setting_sign_in)
        view?.findViewById<SwitchCompat>(R.id.swMain)?.setText(R.string.day_night)
        view?.findViewById<TextView>(R.id.txtTitleBase)?.setText(R.string.setting_base)
        view?.findViewById<TextView>(R.id.txtTitleAbout)?.setText(R.string.setting_about)
        view?.findViewById<TextView>(R.id.txtVersion)?.text =
            getString(R.string.splash_version, "3.2.6")
        // This closes the progress indicator that the language spinner opened before changeLocale.
        showHideProgress(false)
    }
}
