package org.soldavio.strikecom

import org.kodein.di.bindings.NoArgBindingDI
import org.soldavio.strikecom.util.Setting

/**
 * Setting is built only from the app captured at construction; the DI context passed in is
 * ignored.
 */
internal class SettingSingleton(private val app: App) : (NoArgBindingDI<Any>) -> Setting {
    override fun invoke(singleton: NoArgBindingDI<Any>)
        = Setting(app)
}
