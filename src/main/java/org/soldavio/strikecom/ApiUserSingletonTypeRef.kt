@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.net.ApiUser

/**
 * Same ApiUser type token as ApiUserBindTypeRef; only the class name differs.
 */
class ApiUserSingletonTypeRef : TypeReference<ApiUser>() {}
