/*
 * Builds and shows the app's confirm, warning, list, date-picker, share, message-edit and input
 * dialogs from a companion object, so callers use them without an instance. The confirm, warning
 * and list dialogs go through private base builders that share one static dialog field. While that
 * field holds a dialog, further requests through those builders are dropped; a dismiss listener or
 * the lifecycle observer clears it again. The date picker, share and message-edit dialogs don't
 * use the field and can open alongside it. Results return through platform click listeners or the
 * small listener interfaces declared here, usually with the dialog so the caller can dismiss it.
 */
package org.soldavio.strikecom.util

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import java.util.Calendar

import org.soldavio.strikecom.R
import org.soldavio.strikecom.net.response.field.FieldItem

/**
 * Holds no instance state; every entry point lives in the companion, so calls look like
 * DialogUtil.showRemoveDialog(context, listener).
 */
class DialogUtil {

    /**
     * The shared dialog field below is static, so its open-or-not state is shared across all
     * screens and callers in the process.
     */
    companion object {

        // Shared dialog: a new one is not shown while this one is still open
        private var dialog: AlertDialog? = null

        /**
         * Resolves the message resource to text, then delegates to the String overload, so both
         * overloads get the same guard, buttons and font.
         */
        private fun baseDialog(
            context: Context,
            title: Int,
            message: Int,
            cancel: Int,
            ok: Int,
            listener: DialogInterface.OnClickListener?,
            listenerCancel: DialogInterface.OnClickListener?
        ) {
            baseDialog(context, title, context.resources.getString(message), cancel, ok, listener, listenerCancel)
        }

        /**
         * Shows a two-button alert and stores it in the shared field; the positive button gets ok
         * with listener and the negative gets cancel with listenerCancel.
         */
        private fun baseDialog(
            context: Context,
            title: Int,
            message: String?,
            cancel: Int,
            ok: Int,
            listener: DialogInterface.OnClickListener?,
            listenerCancel: DialogInterface.OnClickListener?
        ) {
            // A request made while another shared dialog is open returns silently, so neither
            // listener of the new request will ever be called.
            if (dialog != null)
                return

            val builder = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
            builder.setMessage(message)
            builder.setTitle(title)
            builder.setPositiveButton(ok, listener)
            builder.setNegativeButton(cancel, listenerCancel)
            // Clearing the field on dismiss is what lets the next request through; a button tap
            // dismisses the alert and so also reaches this listener.
            builder.setOnDismissListener { dialog = null }

            dialog = builder.show()
            // Needed because a destroyed screen never runs the dismiss listener above, which would
            // leave the field set and block all later dialogs.
            dismissOnDestroy(context, dialog)

            val font =
                ResourcesCompat.getFont(context, R.font.main)

            // The title and message views exist only once the dialog is shown, so the font and
            // colour can only be applied after show().
            dialog?.findViewById<TextView>(android.R.id.message)?.typeface = font
            dialog?.findViewById<TextView>(android.R.id.title)?.typeface = font
            dialog?.findViewById<TextView>(android.R.id.title)?.setTextColor(Color.BLACK)
        }

        /**
         * Same flow as the two-button baseDialog, with a third, neutral button added between them
         * and its own listener.
         */
        private fun baseFullDialog(
            context: Context,
            title: Int,
            message: Int,
            cancel: Int,
            ok: Int,
            neutral: Int,
            listener: DialogInterface.OnClickListener?,
            listenerCancel: DialogInterface.OnClickListener?,
            listenerNeutral: DialogInterface.OnClickListener?
        ) {
            if (dialog != null)
                return

            val builder = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
            builder.setMessage(message)
            builder.setTitle(title)
            builder.setPositiveButton(ok, listener)
            builder.setNegativeButton(cancel, listenerCancel)
            builder.setNeutralButton(neutral, listenerNeutral)
            builder.setOnDismissListener { dialog = null }

            dialog = builder.show()
            dismissOnDestroy(context, dialog)

            val font =
                ResourcesCompat.getFont(context, R.font.main)

            dialog?.findViewById<TextView>(android.R.id.message)?.typeface = font
            dialog?.findViewById<TextView>(android.R.id.title)?.typeface = font
            dialog?.findViewById<TextView>(android.R.id.title)?.setTextColor(Color.BLACK)
        }

        /**
         * Shows a plain item list with the given title; a tap passes the item's index in list and
         * the dialog to listener.onSelectItem.
         */
        private fun baseListDialog(
            context: Context,
            list: List<String>,
            title: Int,
            listener: ListenerDialogList
        ) {
            if (dialog != null)
                return
            // AlertDialog.Builder.setItems takes an array, so the list is copied into one with the
            // same order, keeping indices aligned.
            val listS = list.toTypedArray()
            val builder = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
            builder.setTitle(title)
            // The lambda's dialog parameter shadows the shared field, so the listener gets the
            // platform DialogInterface for this list.
            builder.setItems(listS) { dialog, position ->
                listener.onSelectItem(position, dialog)
            }
            builder.setOnDismissListener {
                dialog = null
            }
            dialog = builder.show()
            dismissOnDestroy(context, dialog)
        }

        /**
         * Single-message alert whose cancel button is optional and whose caller may also watch the
         * dismissal.
         */
        private fun baseMessageDialog(
            context: Context, title: Int, message: String?,
            ok: Int, listener: DialogInterface.OnClickListener?,
            listenerCancel: DialogInterface.OnClickListener?,
            dissmiss: DialogInterface.OnDismissListener?
        ) {
            if (dialog != null)
                return

            val builder = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
            builder.setMessage(message)
            builder.setTitle(title)
            builder.setPositiveButton(ok, listener)
            // The negative button appears only when a cancel listener is given; with null the
            // dialog shows just the ok button.
            listenerCancel?.let {
                builder.setNegativeButton(R.string.cancel, listenerCancel)
            }
            builder.setOnDismissListener {
                // Runs before the field is cleared, so the caller's callback still receives the
                // dialog that is closing rather than null.
                dissmiss?.onDismiss(dialog)
                dialog = null
            }
            dialog = builder.show()
            dismissOnDestroy(context, dialog)

            val font =
                ResourcesCompat.getFont(context, R.font.main)

            dialog?.findViewById<TextView>(android.R.id.message)?.typeface = font
            dialog?.findViewById<TextView>(android.R.id.title)?.typeface = font
            dialog?.findViewById<TextView>(android.R.id.title)?.setTextColor(Color.BLACK)
        }

        // A screen destroyed with its dialog open (a rotation, say) runs no dismiss listener, so
        // the dialog is dismissed with it: that frees the shared field for the next dialogs.
        private fun dismissOnDestroy(context: Context, shown: AlertDialog?) {
            (context as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) shown?.dismiss()
            })
        }

        /**
         * Callback for list dialogs: position is the tapped item's index and dialog is the list
         * dialog.
         */
        interface ListenerDialogList {
            fun onSelectItem(position: Int, dialog: DialogInterface)
        }

        /**
         * Callback for the message-edit dialog: the edited text, the images the user kept, and the
         * dialog, along with the position passed in by the caller.
         */
        interface ListenerDialogMessage {
            fun onSelectItem(
                position: Int,
                input: String?,
                image: List<String>,
                dialog: DialogInterface?
            )
        }

        /**
         * Callback for the input dialog: position is 1 for the apply button or a view id for an
         * image button, in which case input is null.
         */
        interface ListenerDialogInput {
            fun onSelectItem(position: Int, input: String?, dialog: DialogInterface?)
        }

        /**
         * Both buttons are supplied by the caller, so what happens after the permission warning is
         * entirely up to them.
         */
        fun showErrorPermissionDialog(
            context: Context,
            listener: DialogInterface.OnClickListener,
            listenerCancel: DialogInterface.OnClickListener
        ) {
            baseDialog(
                context, R.string.warning, R.string.error_full_permission,
                R.string.cancel, R.string.ok,
                listener, listenerCancel
            )
        }

        /**
         * With no cancel listener this shows only an ok button; passing one adds a cancel button.
         */
        fun showWarningErrorDialog(
            context: Context, message: String?,
            listener: DialogInterface.OnClickListener,
            listenerCancel: DialogInterface.OnClickListener? = null
        ) {
            baseMessageDialog(context, R.string.warning, message, R.string.ok, listener, listenerCancel, null)
        }

        /**
         * Ok-only variant that lets the caller react to any dismissal, including a back press, not
         * just the ok tap.
         */
        fun showWarningErrorDialog(
            context: Context, message: String?,
            listener: DialogInterface.OnClickListener,
            dissmiss: DialogInterface.OnDismissListener
        ) {
            baseMessageDialog(context, R.string.warning, message, R.string.ok, listener, null, dissmiss)
        }

        /**
         * The trailing lambda is the cancel listener: cancel only dismisses, and the caller's
         * listener runs for the confirm button.
         */
        fun showErrorAuthDialog(context: Context, listener: DialogInterface.OnClickListener) {
            baseDialog(
                context, R.string.auth_error_title, R.string.auth_error_content,
                R.string.cancel, R.string.auth_error_ok, listener
            ) { dialog, _ -> dialog?.dismiss() }
        }

        /**
         * Confirm-or-cancel for removing a user; cancel just dismisses and listener runs on
         * confirm.
         */
        fun showRemoveUser(context: Context, listener: DialogInterface.OnClickListener) {
            baseDialog(
                context, R.string.warning,
                R.string.user_remove_content, R.string.cancel, R.string.send_post_remove_ok,
                listener
            ) { dialog, _ -> dialog?.dismiss() }
        }

        /**
         * Same confirm-or-cancel shape as showRemoveUser, with the message text for removing a
         * post being sent.
         */
        fun showRemoveDialog(
            context: Context,
            listener: DialogInterface.OnClickListener
        ) {
            baseDialog(context, R.string.warning, R.string.send_post_remove_content, R.string.cancel, R.string.send_post_remove_ok, listener) { dialog, _ -> dialog?.dismiss() }
        }

        /**
         * Shows the given strings as a tappable list under the popup title; the index goes back to
         * listener.
         */
        fun showImageDialog(context: Context, list: List<String>, listener: ListenerDialogList) {
            baseListDialog(context, list, R.string.popup_title, listener)
        }


        /**
         * Confirm-or-cancel for removing a post, with its own title, message and confirm text.
         */
        fun showRemovePostDialog(
            context: Context,
            listener: DialogInterface.OnClickListener
        ) {
            baseDialog(
                context, R.string.popup_remove_title,
                R.string.popup_remove_content, R.string.cancel, R.string.popup_remove_ok,
                listener
            ) { dialog, _ -> dialog?.dismiss() }
        }

        /**
         * Confirm-or-cancel for disabling a post; cancel only dismisses the alert.
         */
        fun showDisablePostDialog(
            context: Context, listener: DialogInterface.OnClickListener
        ) {
            baseDialog(
                context, R.string.popup_disable_title,
                R.string.popup_disable_content, R.string.cancel,
                R.string.popup_disable_ok, listener
            ) { dialog, _ -> dialog?.dismiss() }
        }

        /**
         * Uses the moderated title string for both the title and the confirm button label.
         */
        fun showModerateDialog(context: Context, listener: DialogInterface.OnClickListener) {
            baseDialog(
                context, R.string.popup_moderated_title,
                R.string.popup_moderated_content, R.string.cancel,
                R.string.popup_moderated_title, listener
            ) { dialog, _ -> dialog?.dismiss() }
        }

        /**
         * All three dates are epoch millis; a null date opens on today, a null dateMax caps the
         * picker at now, and a null dateMin leaves no lower bound.
         */
        fun showBaseCalendarDialog(
            context: Context,
            date: Long?,
            dateMin: Long?,
            dateMax: Long?,
            listener: DatePickerDialog.OnDateSetListener
        ) {
            // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects, so the
            // fields pass through unchanged.
            val cal = Calendar.getInstance()

            date?.let {
                cal.timeInMillis = it
            }

            val dialog = DatePickerDialog(
                context, listener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            )

            val calMax = Calendar.getInstance()

            dateMax?.let {
                calMax.timeInMillis = it
            }
            // Calendar.getInstance() is the current moment, so without dateMax no future day can
            // be picked.
            dialog.datePicker.maxDate = calMax.timeInMillis


            dateMin?.let {
                val calMin = Calendar.getInstance()
                calMin.timeInMillis = it
                // The lower bound is moved back one day: a dateMin on the 10th sets minDate on the
                // 9th at the same time of day.
                calMin.add(Calendar.DAY_OF_MONTH, -1)
                dialog.datePicker.minDate = calMin.timeInMillis
            }
            // This picker is a local and not the shared field, so it opens even while a shared
            // dialog is showing.
            dialog.show()
        }

        /**
         * Share chooser built from a custom layout; it bypasses the shared field and its guard, so
         * nothing blocks it.
         */
        fun showShareDialog(activity: Activity, isLink: Boolean, listener: ListenerDialogShare) {
            val builder =
                AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
            val inflater = activity.layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_share, null)

            val ok = dialogView.findViewById<TextView>(R.id.btnOk)
            // Each app button is enabled only when its app package is installed on the device.
            ok?.isEnabled = appInstalledOrNot(activity, "ru.ok.android")

            val telegram = dialogView.findViewById<TextView>(R.id.btnTelegram)
            telegram?.isEnabled = appInstalledOrNot(activity, "org.telegram.messenger")

            val twitter = dialogView.findViewById<TextView>(R.id.btnTwitter)
            twitter?.isEnabled = appInstalledOrNot(activity, "com.twitter.android")

            val vk = dialogView.findViewById<TextView>(R.id.btnVk)
            vk?.isEnabled = appInstalledOrNot(activity, "com.vkontakte.android")

            val fb = dialogView.findViewById<TextView>(R.id.btnFb)
            fb?.isEnabled = appInstalledOrNot(activity, "com.facebook.katana")

            // Copying is offered only when isLink is true.
            dialogView.findViewById<TextView>(R.id.btnCopy)?.isEnabled = isLink
            builder.setView(dialogView)

            builder.setTitle(R.string.menu_post_share)

            builder.setNegativeButton(R.string.cancel) { d, _ -> d?.dismiss() }
            // Click handlers are attached after show() because each one must dismiss the shown
            // dialog d after calling the listener.
            val d = builder.show()

            dialogView.findViewById<TextView>(R.id.btnOther)?.setOnClickListener {
                listener.onOther()
                d.dismiss()
            }

            dialogView.findViewById<TextView>(R.id.btnCopy)?.setOnClickListener {
                listener.onCopy()
                d.dismiss()
            }

            dialogView.findViewById<TextView>(R.id.btnFb)?.setOnClickListener {
                listener.onFb()
                d.dismiss()
            }

            dialogView.findViewById<TextView>(R.id.btnVk)?.setOnClickListener {
                listener.onVk()
                d.dismiss()
            }

            dialogView.findViewById<TextView>(R.id.btnTwitter)?.setOnClickListener {
                listener.onTwitter()
                d.dismiss()
            }

            dialogView.findViewById<TextView>(R.id.btnTelegram)?.setOnClickListener {
                listener.onTelegram()
                d.dismiss()
            }

            dialogView.findViewById<TextView>(R.id.btnInner)?.setOnClickListener {
                listener.onInner()
                d.dismiss()
            }

            dialogView.findViewById<TextView>(R.id.btnOk)?.setOnClickListener {
                listener.onOk()
                d.dismiss()
            }

            val font =
                ResourcesCompat.getFont(activity, R.font.main)
            // Only the title font is changed here; the custom button views keep the styling from
            // their layout.
            d.findViewById<TextView>(android.R.id.title)?.typeface = font
        }

        /**
         * One callback for each share target in the layout; the dialog is already being dismissed
         * when any of them runs.
         */
        interface ListenerDialogShare {
            fun onCopy()
            fun onTelegram()
            fun onFb()
            fun onVk()
            fun onTwitter()
            fun onOk()
            fun onInner()
            fun onOther()
        }


        /**
         * Lets the user edit a message and remove up to four attached images, then passes the
         * result back with the caller's position unchanged.
         */
        fun showUpdateMessageDialog(
            activity: Activity,
            position: Int,
            images: List<String>,
            message: String?,
            listener: ListenerDialogMessage
        ) {
            val builder = AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
            val dialogView =
                activity.layoutInflater.inflate(R.layout.dialog_message, null)

            val edit = dialogView.findViewById<EditText>(R.id.editText)

            val image1 = dialogView.findViewById<ImageView>(R.id.imageClose)
            val relat1 = dialogView.findViewById<RelativeLayout>(R.id.rlFirst)
            val image2 = dialogView.findViewById<ImageView>(R.id.imageClose2)
            val relat2 = dialogView.findViewById<RelativeLayout>(R.id.rlSecond)
            val image3 = dialogView.findViewById<ImageView>(R.id.imageClose3)
            val relat3 = dialogView.findViewById<RelativeLayout>(R.id.rlThird)
            val image4 = dialogView.findViewById<ImageView>(R.id.imageClose4)
            val relat4 = dialogView.findViewById<RelativeLayout>(R.id.rlFouth)
            // Images that remain after the user removes some of them
            val list = ArrayList<String>()
            // The copy holds every path, so images beyond the fourth are never shown but still
            // reach the listener untouched.
            list.addAll(images)
            // The whole image row is hidden when there are no images, so empty slots never show.
            dialogView.findViewById<View>(R.id.llImages)?.isVisible = images.isNotEmpty()
            // Each slot is filled only when the list is long enough: with two images, slots one
            // and two show and slots three and four keep their layout visibility.
            if (images.size > 0) {
                val imagePath = images[0]
                relat1?.visibility = View.VISIBLE

                image1?.setOnClickListener {
                    // Removes by value, so with duplicate paths one tap removes just one equal
                    // entry from list.
                    list.remove(imagePath)
                    relat1?.visibility = View.GONE
                }

                image1?.loadImage(imagePath)
            }
            if (images.size > 1) {
                val imagePath = images[1]
                relat2?.visibility = View.VISIBLE

                image2?.setOnClickListener {
                    list.remove(imagePath)
                    relat2?.visibility = View.GONE
                }

                image2?.loadImage(imagePath)
            }
            if (images.size > 2) {
                val imagePath = images[2]
                relat3?.visibility = View.VISIBLE

                image3?.setOnClickListener {
                    list.remove(imagePath)
                    relat3?.visibility = View.GONE
                }

                image3?.loadImage(imagePath)
            }
            if (images.size > 3) {
                val imagePath = images[3]
                relat4?.visibility = View.VISIBLE

                image4?.setOnClickListener {
                    list.remove(imagePath)
                    relat4?.visibility = View.GONE
                }

                image4?.loadImage(imagePath)
            }

            // Multi-line text that scrolls inside the box once it passes ten lines, with no enter
            // action on the keyboard.
            edit?.maxLines = 10
            edit?.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
            edit?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            edit?.isVerticalScrollBarEnabled = true
            edit?.movementMethod = ScrollingMovementMethod.getInstance()
            edit?.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
            edit?.setText(message)

            builder.setView(dialogView)

            builder.setTitle(R.string.post_update_message_title)

            // The list passed on is the edited copy, so it lacks any image the user closed before
            // tapping the button.
            builder.setPositiveButton(R.string.popup_moderated_title) { d, _ ->
                listener.onSelectItem(position, edit?.text?.toString(), list, d)
            }

            builder.setNegativeButton(R.string.cancel) { d, _ -> d?.dismiss() }
            val d = builder.show()
            d.findViewById<TextView>(android.R.id.title)?.typeface = ResourcesCompat.getFont(
                activity,
                R.font.main
            )
        }

        /**
         * Text-input dialog whose image row shows only when isFull; it is stored in the shared
         * field but doesn't check it before opening.
         */
        fun showAddFileDialog(
            activity: Activity, title: Int, content: Int,
            isFull: Boolean, listener: ListenerDialogInput
        ) {
            val builder = AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
            val dialogView = activity.layoutInflater.inflate(R.layout.dialog_input, null)

            dialogView.findViewById<TextView>(R.id.textView)?.setText(content)
            val edit = dialogView.findViewById<EditText>(R.id.editText)

            dialogView.findViewById<LinearLayout>(R.id.llImages)?.visibility =
                if (isFull) View.VISIBLE else View.GONE

            builder.setView(dialogView)

            builder.setTitle(title)

            builder.setNegativeButton(R.string.cancel) { d, _ -> d?.dismiss() }

            // The apply button always reports position 1 together with the current text, which may
            // be empty.
            builder.setPositiveButton(R.string.send_post_video_apply) { d, _ ->
                listener.onSelectItem(1, edit?.text?.toString(), d)
            }
            builder.setOnDismissListener(
                DialogInterface.OnDismissListener {
                    dialog = null
                }
            )
            // create() instead of show() lets the window animation be set before the dialog first
            // appears.
            dialog = builder.create()

            // Image buttons close the dialog and report their view id
            val clickListener = View.OnClickListener { v ->
                dialog?.dismiss()
                // The dialog is dismissed before the listener runs, and position carries the
                // tapped view's id, not an index.
                listener.onSelectItem(v.id, null, dialog)
            }

            dialogView.findViewById<ImageView>(R.id.imageView)?.setOnClickListener(
                clickListener
            )
            dialogView.findViewById<ImageView>(R.id.imageView2)?.setOnClickListener(
                clickListener
            )

            val font =
                ResourcesCompat.getFont(activity, R.font.main)
            dialog?.findViewById<TextView>(android.R.id.message)?.typeface = font
            dialog?.findViewById<TextView>(android.R.id.title)?.typeface = font
            // Set before show() so the opening animation uses this style.
            dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation_top

            dialog?.show()
            // Registered after show so a destroyed activity also dismisses this dialog and frees
            // the shared field.
            dismissOnDestroy(activity, dialog)
        }

        /**
         * Shows the named complaint fields plus a final cancel entry, mapping each tap back to the
         * index in the full list.
         */
        fun showComplainsDialog(context: Context, list: List<FieldItem>, listener: ListenerDialogList) {
            val listS: MutableList<String> = arrayListOf()

            list.forEach {
                // Items with a null name are skipped, so the shown positions can differ from the
                // indices in list.
                listS.add(it.name ?: return@forEach)
            }
            listS.add(context.getString(R.string.cancel))
            // The index in `list` of each shown item
            val shown = list.indices.filter { list[it].name != null }

            // The entry after the complaint items is the cancel entry
            val l = object : ListenerDialogList {
                override fun onSelectItem(position: Int, dialog: DialogInterface) {
                    // Example: names [A, null, B] show A, B, Cancel with shown = [0, 2]; tapping B
                    // (position 1) reports 2, and position 2 is cancel.
                    if (position == shown.size || position == -1) {
                        dialog.dismiss()
                        return
                    }
                    listener.onSelectItem(shown[position], dialog)
                }
            }

            baseListDialog(
                context, listS, R.string.popup_complain_title,
                l
            )
        }

        /**
         * Returns true when the package lookup completes and false when it throws, as it does for
         * a package that isn't installed.
         */
        private fun appInstalledOrNot(activity: Activity?, packageName: String): Boolean {
            val pm = activity?.packageManager
            var appInstalled = false
            try {
                // GET_ACTIVITIES only adds activity details to the result; here the call matters
                // only for whether it throws.
                pm?.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                appInstalled = true
            } catch (e: Exception) {
                appInstalled = false
            }
            return appInstalled
        }
    }

}
