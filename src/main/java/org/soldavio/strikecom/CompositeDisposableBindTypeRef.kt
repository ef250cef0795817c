/*
 * Subclasses Kodein's TypeReference so the RxJava CompositeDisposable type argument stays readable
 * at runtime for binding.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package org.soldavio.strikecom

import io.reactivex.disposables.CompositeDisposable
import org.kodein.type.TypeReference

class CompositeDisposableBindTypeRef : TypeReference<CompositeDisposable>() {}
