/*
 * Routes a picked image file either through the CropImage crop screen or straight to the
 * presenter, which is cast to BaseImagePresenter. initFile chooses the path from isCrop(). When
 * cropping, the result comes back in onActivityResult, which sends the cropped file to the same
 * setImageBase call, so both paths end at the presenter. Album and camera picking are handed to
 * the presenter with this fragment as the host.
 */
package org.soldavio.strikecom.screen.fragment.base

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.theartofdev.edmodo.cropper.CropImage
import java.io.File
import org.soldavio.strikecom.screen.presenter.base.BaseImagePresenter

abstract class BaseImageCropFragment : BaseFragment() {



    companion object {

        /**
         * Default crop ratio is 9 wide by 16 tall; subclasses override getAspectX and getAspectY
         * to change it.
         */
        const val ASPECT_X = 9
        const val ASPECT_Y = 16
    }

    protected open fun getAspectX() : Int { return ASPECT_X }
    protected open fun getAspectY() : Int { return ASPECT_Y }

    abstract fun isCrop() : Boolean

    fun initFile(path : File?) {

        if (isCrop()) {

            // activity!! throws if the fragment is not attached when a crop is requested.
            CropImage.activity(Uri.fromFile(path))
                    .setAspectRatio(getAspectX(), getAspectY())
                    .start(activity!!)

        } else {

            (presenter as BaseImagePresenter?)?.setImageBase(path)

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for other request codes are left to super, which has already seen them.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            val result = CropImage.getActivityResult(data)

            when (resultCode) {
                Activity.RESULT_OK -> {
                    (presenter as BaseImagePresenter?)?.setImageBase(File(result.uri.path))
                }
                // Cancellation and any other result code do nothing here.
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {

                    Log.e(javaClass.simpleName, result.error.message, result.error)
                }
            }

        }

    }

    fun openAlbums() {
        (presenter as BaseImagePresenter?)?.openAlbum( this)

    }

    fun openCamera() {

        (presenter as BaseImagePresenter?)?.openCamera( this)

    }


}
