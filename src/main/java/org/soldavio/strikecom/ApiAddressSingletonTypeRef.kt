@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.net.ApiIAddress

/**
 * Same ApiIAddress type token as ApiAddressBindTypeRef; only the name differs.
 */
class ApiAddressSingletonTypeRef : TypeReference<ApiIAddress>() {}
