package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.net.ApiUser

/**
 * Type token for ApiUser, keeping the generic type for Kodein bindings.
 */
class ApiUserBindTypeRef : TypeReference<ApiUser>() {}
