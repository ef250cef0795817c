/*
 * Callback pair reporting whether a permission request completed or failed.
 */
package org.soldavio.strikecom.activity.base

interface PermissionListener {
    fun onComplete()
    fun onError()
}
