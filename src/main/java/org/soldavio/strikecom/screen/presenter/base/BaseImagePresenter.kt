/*
 * Lets the user choose an image from the gallery or the camera and keeps the current image file.
 * openImageDialog shows a chooser and forwards the pick to the view's openAlbums or openCamera.
 * openAlbum and openCamera run an RxPaparazzo picker for a fragment on the io scheduler. They pass
 * the picked file to the view's initFile on the main thread, or show base_error if the picker
 * fails.
 */
package org.soldavio.strikecom.screen.presenter.base

import android.content.Context
import android.content.DialogInterface
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.soldavio.strikecom.R
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.view.base.BaseImageView
import org.soldavio.strikecom.util.DialogUtil

abstract class BaseImagePresenter(view: BaseImageView): BasePresenter(view) {

    /**
     * Set when the chooser is shown and cleared once an item is selected, so repeated taps cannot
     * stack a second chooser; subclasses can reset it through setOpenDialog.
     */
    private var isOpenDialog = false
    private var image: File? = null
    protected fun getImage(): File? = image
    protected fun setOpenDialog(isOpenDialog: Boolean) { this.isOpenDialog = isOpenDialog }

    /**
     * The previously held file is deleted from disk before the new one is stored, so passing the
     * file already held deletes it; passing null deletes and clears the current file.
     */
    open fun setImageBase(img: File?) {
        image?.delete()
        image = img
    }

    fun openImageDialog(context: Context) {
        // Does nothing while a chooser is open or when setting.isNoAuth is set.
        if (isOpenDialog || setting.isNoAuth) return
        // The order of this list fixes the positions handled below: 0 is popup_open_image, 1 is
        // popup_open_photo, 2 is cancel.
        val lst = mutableListOf(context.resources.getString(R.string.popup_open_image), context.resources.getString(R.string.popup_open_photo))
        lst.add(context.resources.getString(R.string.cancel))
        isOpenDialog = true
        DialogUtil.showImageDialog(context, lst, object : DialogUtil.Companion.ListenerDialogList {
            override fun onSelectItem(position: Int, dialog: DialogInterface) {
                // Position 2 (cancel) matches no branch and only reaches the dismiss and flag
                // reset below.
                when(position) {
                    0 -> {
                        showHideProgress(false)
                        (getView() as BaseImageView?)?.openAlbums()
                    }
                    1 -> {
                        showHideProgress(false)
                        (getView() as BaseImageView?)?.openCamera()
                    }
                }
                dialog.dismiss()
                isOpenDialog = false
            }
        })
    }

    fun openAlbum(fr: BaseFragment) {
        // The subscription goes through addDisposable so the base presenter tracks it; an empty
        // result (data() null) is ignored without an error.
        addDisposable(
            RxPaparazzo.single(fr)
                .usingGallery()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ file ->
                    if(file.data() != null)  (getView() as BaseImageView?)?.initFile(file.data().file)
                }, { showError(R.string.base_error) })
        )
    }

    fun openCamera(fr: BaseFragment) {
        addDisposable(
            RxPaparazzo.single(fr)
                .usingCamera()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ file ->
                    if(file.data() != null)  (getView() as BaseImageView?)?.initFile(file.data().file)
                }, { showError(R.string.base_error) })
        )
    }

    /**
     * Unlike the picker failures, which go through showError, this reports base_error through the
     * view's showMessageError.
     */
    open fun onError() {
        (getView() as BaseImageView?)?.showMessageError(R.string.base_error)
    }
}
