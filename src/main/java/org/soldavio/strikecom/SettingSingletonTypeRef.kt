@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.util.Setting

/**
 * Same Setting type token as SettingBindTypeRef; only the class name differs.
 */
class SettingSingletonTypeRef : TypeReference<Setting>() {}
