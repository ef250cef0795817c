/*
 * Kodein no-arg binding function that ignores its binding context and returns UserRest.getApi() on
 * each call.
 */
package org.soldavio.strikecom

import org.kodein.di.bindings.NoArgBindingDI
import org.soldavio.strikecom.net.ApiUser
import org.soldavio.strikecom.net.UserRest

object ApiUserProvider : (NoArgBindingDI<*>) -> ApiUser {
    override fun invoke(binding: NoArgBindingDI<*>): ApiUser {
        return UserRest.getApi()
    }

}
