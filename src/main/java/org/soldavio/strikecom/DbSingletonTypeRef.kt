@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.db.Db

/**
 * Same Db type token as DbBindTypeRef; only the class name differs.
 */
class DbSingletonTypeRef : TypeReference<Db>() {}
