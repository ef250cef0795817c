@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.net.ApiImage

/**
 * Same ApiImage type token as ApiImageBindTypeRef; only the class name differs.
 */
class ApiImageSingletonTypeRef : TypeReference<ApiImage>() {}
