/*
 * Captures ApiImage as a Kodein TypeReference, with Kotlin visibility checks suppressed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package org.soldavio.strikecom.screen.presenter.comment

import org.kodein.type.TypeReference
import org.soldavio.strikecom.net.ApiImage

class ApiImageTypeReference: TypeReference<ApiImage>()
