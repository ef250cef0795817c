/*
 * Kodein no-arg binding that returns Db.getInstance for the App passed in at construction.
 */
package org.soldavio.strikecom

import org.kodein.di.bindings.NoArgBindingDI
import org.soldavio.strikecom.db.Db

class DbProvider(private val app: App) : (NoArgBindingDI<*>) -> Db {
    override fun invoke(binding: NoArgBindingDI<*>): Db {
        return Db.getInstance(app)
    }

}
