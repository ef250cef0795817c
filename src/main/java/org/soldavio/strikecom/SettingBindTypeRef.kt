@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.util.Setting

/**
 * Type token for Setting, keeping the generic type for Kodein bindings.
 */
class SettingBindTypeRef : TypeReference<Setting>() {}
