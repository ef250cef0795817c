/*
 * Lets implementers override only the TextWatcher callbacks they need; beforeTextChanged,
 * onTextChanged and afterTextChanged default to doing nothing.
 */
package org.soldavio.strikecom.listener

import android.text.Editable
import android.text.TextWatcher

interface BaseEditTextListener : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}
