package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.net.ApiIAddress

/**
 * Type token for ApiIAddress, keeping the generic type for Kodein bindings.
 */
class ApiAddressBindTypeRef : TypeReference<ApiIAddress>() {}
