/*
 * Screen for editing the user's name, email and avatar, built on a base fragment that picks and
 * crops images. The presenter comes from Kodein with this fragment as its view. Clicks are
 * forwarded to it, and it calls back initFields, initImage and onUpdate. The tag on the vBtn view
 * holds a Boolean that is true while the bottom panel switched by showHideComment is hidden.
 * initListeners must set that tag before hideExtraMenu or the avatar click reads it, because both
 * cast it straight to Boolean.
 */
package org.soldavio.strikecom.screen.fragment.setting

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.screen.fragment.base.BaseImageCropFragment
import org.soldavio.strikecom.screen.presenter.setting.UpdateUserPresenter
import org.soldavio.strikecom.screen.view.setting.UpdateUserView
import org.soldavio.strikecom.util.isNight
import org.soldavio.strikecom.util.loadImage

class UpdateUserFragment : BaseImageCropFragment(), UpdateUserView {

    override fun getLayout(): Int = R.layout.fragment_update_profile

    /**
     * Asks the base class to crop picked images, with aspects 1 and 1 below giving a square.
     */
    override fun isCrop(): Boolean = true

    override fun getAspectX(): Int = 1

    override fun getAspectY(): Int = 1

    init {
        // Resolved in init so the presenter exists before any view callback, with this instance
        // bound as its UpdateUserView.
        presenter = App.kodein.direct.instance<UpdateUserView, UpdateUserPresenter>(arg = this)
    }

    fun hideExtraMenu() {
        // When the panel is already hidden (tag true), the activity is finished; otherwise this
        // call only hides the panel, so a second call is needed to leave.
        if (view?.findViewById<View>(R.id.vBtn)?.tag as Boolean) activity?.finish()
        else hideMenu()
    }

    private fun hideMenu() {
        view?.findViewById<View>(R.id.vBtn)?.tag = true
        // Passing true hides the panel; the avatar click passes false to open it.
        showHideComment(true)
    }

    private fun showHideComment(mode: Boolean) {
        toggleBottomView(
            mode,
            R.id.rlBilled,
            R.id.llAddFile,
            view?.findViewById<ConstraintLayout>(R.id.clMain)!!
        )
    }

    override fun initFields(name: String?, email: String?, image: String?) {
        // A checked chbName stops presenter data from overwriting the name field.
        if (view?.findViewById<AppCompatCheckBox>(R.id.chbName)?.isChecked?.not() == true) {
            view?.findViewById<EditText>(R.id.edtName)?.setText(name)
            // Moves the cursor to the end of the name; a null name places it at 0.
            view?.findViewById<EditText>(R.id.edtName)?.setSelection(name?.length ?: 0)
        }
        view?.findViewById<EditText>(R.id.edtEmail)?.setText(email)
        view?.findViewById<EditText>(R.id.edtEmail)?.isEnabled = email.isNullOrEmpty()
        // For a null or empty email, the title and field are INVISIBLE rather than GONE, so the
        // layout keeps their space.
        view?.findViewById<TextView>(R.id.txtTitleEmail)?.visibility =
            if (email.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        view?.findViewById<EditText>(R.id.edtEmail)?.visibility =
            if (email.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE

        view?.findViewById<RoundedImageView>(R.id.imgMain)?.also {
            // Loads from the image string, falling back to ic_user.
            it.loadImage(image, null, null, null, R.drawable.ic_user)
        }
    }

    override fun initImage(file: File) {
        view?.findViewById<RoundedImageView>(R.id.imgMain)?.also {
            // Shows a local file, such as a cropped pick, instead of the remote image.
            it.loadImage(null, file, null, null, R.drawable.ic_user)
        }
    }

    override fun updateTheme() {
        super.updateTheme()
        val context = activity ?: return
        val color = ContextCompat.getColor(context, if (isNight()) R.color.white else R.color.colorPrimaryDark)
        view?.findViewById<EditText>(R.id.edtName)?.setTextColor(color)
        view?.findViewById<EditText>(R.id.edtEmail)?.setTextColor(color)
        // Returns early if the fragment has lost its activity since the first lookup.
        val checkBoxColor = ContextCompat.getColor(activity ?: return, if (!isNight()) R.color.secondary_text else R.color.white)
        view?.findViewById<AppCompatCheckBox>(R.id.chbName)?.setTextColor(checkBoxColor)
    }

    override fun initListeners() {
        view?.findViewById<Button>(R.id.btnGenerate)?.setOnClickListener {
            // Each action first hides the panel before handing off to the presenter.
            hideMenu()
            (presenter as UpdateUserPresenter?)?.onGenerate()
        }

        view?.findViewById<Button>(R.id.btnUpdate)?.setOnClickListener {
            hideMenu()
            (presenter as UpdateUserPresenter?)?.onSave(
                view?.findViewById<EditText>(R.id.edtName)?.text?.toString()
            )
        }

        view?.findViewById<Button>(R.id.btnRemove)?.setOnClickListener {
            hideMenu()
            (presenter as UpdateUserPresenter?)?.onRemove(activity ?: return@setOnClickListener)
        }

        view?.findViewById<RoundedImageView>(R.id.imgMain)?.setOnClickListener {
            // Example: the tag is true (hidden), so show becomes false, the tag is set to false
            // and the panel opens.
            val show = !(view?.findViewById<View>(R.id.vBtn)?.tag as Boolean)
            view?.findViewById<View>(R.id.vBtn)?.tag = show
            showHideComment(show)
        }

        // Starts with the panel hidden and makes the Boolean casts valid.
        view?.findViewById<View>(R.id.vBtn)?.tag = true

        // Fires both on gaining and on losing focus.
        val changeListener = View.OnFocusChangeListener { _, _ ->
            hideMenu()
        }

        view?.findViewById<EditText>(R.id.edtEmail)?.onFocusChangeListener = changeListener
        view?.findViewById<EditText>(R.id.edtName)?.onFocusChangeListener = changeListener

        view?.findViewById<AppCompatCheckBox>(R.id.chbName)?.setOnCheckedChangeListener { buttonView, isChecked ->
            hideMenu()
        }

        // llMain shares this listener, but its id matches neither branch, so a tap on it only
        // hides the panel.
        val clickMenu = View.OnClickListener {
            hideMenu()
            when (it.id) {
                R.id.imgGallery -> openAlbums()
                R.id.imgCamera -> openCamera()
            }
        }

        view?.findViewById<ImageView>(R.id.imgGallery)?.setOnClickListener(clickMenu)
        view?.findViewById<ImageView>(R.id.imgCamera)?.setOnClickListener(clickMenu)
        view?.findViewById<LinearLayout>(R.id.llMain)?.setOnClickListener(clickMenu)
    }

    override fun onUpdate() {
        // Sets result code 1313 before going back, so the caller can detect the change.
        activity?.setResult(1313)
        activity?.onBackPressed()
    }
}
