package org.soldavio.strikecom

import org.kodein.di.bindings.NoArgBindingDI
import org.soldavio.strikecom.net.AddressRest
import org.soldavio.strikecom.net.ApiIAddress

/**
 * Kodein no-arg provider; each call returns whatever AddressRest.api yields.
 */
object ApiAddressProvider : (NoArgBindingDI<*>) -> ApiIAddress {
    override fun invoke(binding: NoArgBindingDI<*>): ApiIAddress {
        return AddressRest.api
    }

}
