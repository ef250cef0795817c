/*
 * Declares onStop, the single callback each presenter must implement.
 */
package org.soldavio.strikecom.screen.presenter.base

interface Presenter {
    fun onStop()
}
