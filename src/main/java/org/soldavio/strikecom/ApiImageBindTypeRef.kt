/*
 * Subclasses Kodein's TypeReference so ApiImage's type argument stays readable at runtime.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.net.ApiImage

class ApiImageBindTypeRef : TypeReference<ApiImage>() {}
