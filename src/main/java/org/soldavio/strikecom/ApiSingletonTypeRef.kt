@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.net.Api

/**
 * Same Api type token as ApiBindTypeRef; only the class name differs.
 */
class ApiSingletonTypeRef : TypeReference<Api>() {}
