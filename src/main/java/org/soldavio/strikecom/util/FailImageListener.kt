/*
 * Callback interface that loadImage invokes when an image request fails.
 */
package org.soldavio.strikecom.util

interface FailImageListener {
    fun onFail()
}
