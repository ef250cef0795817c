/*
 * Glide cache key built from a version string; equal strings give equal signatures and the same
 * disk-cache bytes.
 */
package org.soldavio.strikecom.util

import com.bumptech.glide.load.Key
import java.nio.ByteBuffer
import java.security.MessageDigest

class ImageSignature(private val currentVersion: String) : Key {

    override fun equals(key: Any?): Boolean {
        if (key is ImageSignature) {
            return this.currentVersion == key.currentVersion
        }
        return false
    }

    override fun hashCode(): Int {
        return this.currentVersion.hashCode()
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Writes the 4-byte hash; the remaining 28 buffer bytes stay zero.
        val data = ByteBuffer.allocate(32).putInt(this.currentVersion.hashCode()).array()
        messageDigest.update(data)
    }
}
