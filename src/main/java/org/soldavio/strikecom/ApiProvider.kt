/*
 * Kodein no-arg binding function that ignores its binding context and returns ApiRest.getApi()
 * each call.
 */
package org.soldavio.strikecom

import org.kodein.di.bindings.NoArgBindingDI
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.net.ApiRest

object ApiProvider : (NoArgBindingDI<*>) -> Api {
    override fun invoke(binding: NoArgBindingDI<*>): Api {
        return ApiRest.getApi()
    }

}
