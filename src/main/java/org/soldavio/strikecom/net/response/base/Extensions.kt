/*
 * Builds a Parcelable.Creator from a lambda; T is reified so that newArray can create a typed
 * array of nulls of the requested size.
 */
package org.soldavio.strikecom.net.response.base

import android.os.Parcel
import android.os.Parcelable

inline fun <reified T : Parcelable> createParcel(
        crossinline createFromParcel: (Parcel) -> T?): Parcelable.Creator<T> = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T? = createFromParcel(source)
    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}
