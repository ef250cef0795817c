package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.net.ApiIAddress

/**
 * Same ApiIAddress type token as ApiAddressBindTypeRef; only the name differs.
 */
class ApiAddressSingletonTypeRef : TypeReference<ApiIAddress>() {}
