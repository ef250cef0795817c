package org.soldavio.strikecom

import io.reactivex.disposables.CompositeDisposable
import org.kodein.di.bindings.NoArgBindingDI

/**
 * Builds a new CompositeDisposable on every invocation, with no shared instance.
 */
object CompositeDisposableProvider : (NoArgBindingDI<*>) -> CompositeDisposable {
    override fun invoke(binding: NoArgBindingDI<*>): CompositeDisposable {
        return CompositeDisposable()
    }

}
