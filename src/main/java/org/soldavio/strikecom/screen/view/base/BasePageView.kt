/*
 * Paged screen contract that also builds its tabs from T names.
 */
package org.soldavio.strikecom.screen.view.base

interface BasePageView<T> : BaseNoTitlePageView {
    fun setAdapter(tabsName: List<T>)
}
