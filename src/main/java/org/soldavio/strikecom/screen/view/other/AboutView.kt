/*
 * Declares a screen contract that adds no members to BaseView.
 */
package org.soldavio.strikecom.screen.view.other

import org.soldavio.strikecom.screen.view.base.BaseView

interface AboutView: BaseView {
}
