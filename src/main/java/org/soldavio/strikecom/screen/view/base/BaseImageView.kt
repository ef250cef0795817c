/*
 * Contract for screens that capture an image from the camera or albums.
 */
package org.soldavio.strikecom.screen.view.base

import java.io.File

interface BaseImageView : BaseView {
    fun openCamera()
    fun openAlbums()
    fun initFile(path: File?)
}
