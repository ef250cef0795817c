package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.net.ApiImage

/**
 * Same ApiImage type token as ApiImageBindTypeRef; only the class name differs.
 */
class ApiImageSingletonTypeRef : TypeReference<ApiImage>() {}
