/*
 * EventItem is an immutable display row for one event, holding already formatted text (date
 * header, tags, title, content, date) with flags for favourite, published, media presence and edit
 * state; data class equality compares every field.
 */
package org.soldavio.strikecom.net.response.post

data class EventItem constructor(
    val id: Long = 0L,
    val dateTitle: String,
    val showTitle: Boolean = false,
    val newsTag: String? = null,
    val typeTag: String? = null,
    val causeTag: String? = null,
    val statusTag: String? = null,
    val resultTag: String? = null,
    val name: String,
    val content: String,
    val image: String?,
    val isFavorite: Boolean = false,
    val isPublished: Boolean = false,
    val images: Boolean = false,
    val videos: Boolean = false,
    val isEdit: Boolean = false,
    val link: String?,
    val date: String,
    val views: Int
)
