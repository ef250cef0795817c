/*
 * Declares a list contract specialised to EventItem, with no members of its own.
 */
package org.soldavio.strikecom.screen.view.post

import org.soldavio.strikecom.net.response.post.EventItem
import org.soldavio.strikecom.screen.view.base.BaseListView

interface PostsBaseView: BaseListView<EventItem>
