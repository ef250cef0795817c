package org.soldavio.strikecom

import org.kodein.type.TypeReference
import org.soldavio.strikecom.db.Db

/**
 * Type token for Db, keeping the generic type for Kodein bindings.
 */
class DbBindTypeRef : TypeReference<Db>() {}
