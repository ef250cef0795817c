/*
 * Declares a page contract over String items, with no members of its own.
 */
package org.soldavio.strikecom.screen.view.post

import org.soldavio.strikecom.screen.view.base.BasePageView

interface PostsPageView: BasePageView<String>
