/*
 * Declares an image-capable screen contract for editing a user, showing a File image and nullable
 * name, email and path.
 */
package org.soldavio.strikecom.screen.view.setting

import java.io.File
import org.soldavio.strikecom.screen.view.base.BaseImageView

interface UpdateUserView: BaseImageView {
    fun initImage(file: File)
    fun initFields(name: String?, email: String?, path: String?)
    fun onUpdate()
}
