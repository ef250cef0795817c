@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package org.soldavio.strikecom

import io.reactivex.disposables.CompositeDisposable
import org.kodein.type.TypeReference

/**
 * Same CompositeDisposable token as CompositeDisposableBindTypeRef; only the name differs.
 */
class CompositeDisposableSingletonTypeRef : TypeReference<CompositeDisposable>() {}
