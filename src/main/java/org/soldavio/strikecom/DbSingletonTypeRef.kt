package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.db.Db

/**
 * Same Db type token as DbBindTypeRef; only the class name differs.
 */
class DbSingletonTypeRef : TypeReference<Db>() {}
