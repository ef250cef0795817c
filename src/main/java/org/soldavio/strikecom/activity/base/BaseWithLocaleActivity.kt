package org.soldavio.strikecom.activity.base

import androidx.appcompat.app.AppCompatActivity
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.util.Setting
import java.util.Locale

open class BaseWithLocaleActivity : AppCompatActivity() {
    protected val setting: Setting by App.kodein.instance()

    /**
     * Lowercases setting.getCode() and applies it both as the process default locale and to this
     * activity's resources.
     */
    protected open fun applyLocale() {
        val lang = setting.getCode().toLowerCase()

        val locale = Locale(lang)
        Locale.setDefault(locale)

        val configuration = resources.configuration
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
