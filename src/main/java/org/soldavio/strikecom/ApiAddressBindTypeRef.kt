/*
 * Subclasses Kodein's TypeReference so the ApiIAddress type argument survives erasure for binding.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.net.ApiIAddress

class ApiAddressBindTypeRef : TypeReference<ApiIAddress>() {}
