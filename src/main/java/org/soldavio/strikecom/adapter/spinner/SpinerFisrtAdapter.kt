/*
 * Spinner adapter that keeps SpinnerBaseAdapter's behaviour but lets every position, including the
 * hint row, be selected.
 */
package org.soldavio.strikecom.adapter.spinner

import android.content.Context
import org.soldavio.strikecom.net.response.field.FieldItem

open class SpinerFisrtAdapter(context: Context, objects: MutableList<FieldItem>) :
    SpinnerBaseAdapter(context, objects) {
    override fun isEnabled(position: Int): Boolean = true
}
