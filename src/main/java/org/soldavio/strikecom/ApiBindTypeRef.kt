/*
 * Subclasses Kodein's TypeReference so Api's type argument stays readable at runtime.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.net.Api

class ApiBindTypeRef : TypeReference<Api>() {}
