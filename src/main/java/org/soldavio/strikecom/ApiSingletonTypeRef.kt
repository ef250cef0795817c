package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.net.Api

/**
 * Same Api type token as ApiBindTypeRef; only the class name differs.
 */
class ApiSingletonTypeRef : TypeReference<Api>() {}
