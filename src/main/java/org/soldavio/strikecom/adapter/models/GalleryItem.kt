/*
 * Wraps an optional Video and picks the link that a gallery cell shows: an image preview for
 * videos, or the video's own link otherwise.
 */
package org.soldavio.strikecom.adapter.models

import org.soldavio.strikecom.adapter.post.PostsFastAdapter
import org.soldavio.strikecom.net.response.post.Video

class GalleryItem(val data: Video?, val isVideo: Boolean, val isEdit: Boolean) {
    val correctLink: String?
        get() {
            if (isVideo) {
                // YouTube videos without their own preview fall back to the YouTube thumbnail
                return if (data != null && data.isYouTube && data.image.isNullOrEmpty()) {
                    PostsFastAdapter.PATH_YOUTUBE_IMAGE + link + PostsFastAdapter.getEndYouTubePath(0)
                } else data?.image
            }
            // Non-video items return the raw link, which is null when data is null.
            return link
        }

    val link: String?
        get() = data?.correctLink

}
