package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.net.ApiUser

/**
 * Same ApiUser type token as ApiUserBindTypeRef; only the class name differs.
 */
class ApiUserSingletonTypeRef : TypeReference<ApiUser>() {}
