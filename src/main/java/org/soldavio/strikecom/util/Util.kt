/*
 * Loads an image into an ImageView with Glide from a URL or a file, picking day or night
 * placeholder drawables from the theme setting. The optional progress bar is shown when the
 * request starts and hidden by the listener on success or failure. On failure the listener also
 * hides the optional layout and calls the FailImageListener.
 */
package org.soldavio.strikecom.util

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import java.io.File
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R

/**
 * Resolved from the App's Kodein container through property delegation.
 */
private val setting: Setting by App.kodein.instance()
fun isNight(): Boolean {
    return setting.isTheme
}

fun ImageView.loadImage(
    url: String? = null,
    file: File? = null,
    progressBar: ProgressBar? = null,
    placeholder: Int? = (if (isNight()) R.drawable.bg_ph_image_night else R.drawable.bg_ph_image),
    error: Int? = (if (isNight()) R.drawable.bg_ph_image_night else R.drawable.bg_ph_image),
    option: RequestOptions? = null,
    layout: RelativeLayout? = null,
    listener: FailImageListener? = null
) {
    // The signature key is url.toString(), so every file-based load (url null) shares the
    // signature "null".
    var requestOptions = RequestOptions()
        .signature(ImageSignature(url.toString()))
        .timeout(45 * 1000)
        .placeholder((placeholder ?: (if (isNight()) R.drawable.bg_ph_image_night else R.drawable.bg_ph_image)))
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .error(error ?: (if (isNight()) R.drawable.bg_ph_image_night else R.drawable.bg_ph_image))
    progressBar?.visibility = View.VISIBLE
    // Caller options are applied after the defaults, so they override them.
    if (option != null) {
        requestOptions = requestOptions.apply(option)
    }
    // A URL wins when both are given.
    val source = url ?: file
    Glide.with(context)
        .load(source)
        .apply(requestOptions)
        .addListener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                progressBar?.visibility = View.GONE
                listener?.onFail()
                layout?.visibility = View.GONE
                // Returning true marks the failure as handled, so Glide does not put the error
                // drawable on the view itself.
                return true
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                // Set manually because returning true below stops Glide from delivering the
                // drawable to the view.
                this@loadImage.setImageDrawable(resource)
                progressBar?.visibility = View.GONE
                return true
            }

        })
        .into(this)
}
