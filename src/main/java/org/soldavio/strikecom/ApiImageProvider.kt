/*
 * Kodein no-arg binding function that ignores its binding context and returns ImageRest.getApi()
 * on each call.
 */
package org.soldavio.strikecom

import org.kodein.di.bindings.NoArgBindingDI
import org.soldavio.strikecom.net.ApiImage
import org.soldavio.strikecom.net.ImageRest

object ApiImageProvider : (NoArgBindingDI<*>) -> ApiImage {
    override fun invoke(binding: NoArgBindingDI<*>): ApiImage {
        return ImageRest.getApi()
    }

}
