/*
 * Declares a page contract over String items, with no members beyond BasePageView.
 */
package org.soldavio.strikecom.screen.view.other

import org.soldavio.strikecom.screen.view.base.BasePageView

interface GalleryPageView: BasePageView<String> {
}
