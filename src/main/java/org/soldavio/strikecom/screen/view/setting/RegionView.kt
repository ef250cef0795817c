/*
 * Declares a list contract over BaseAddress items that marks the selected ids and passes a Bundle
 * when saving.
 */
package org.soldavio.strikecom.screen.view.setting

import android.os.Bundle
import org.soldavio.strikecom.net.response.address.BaseAddress
import org.soldavio.strikecom.screen.view.base.BaseListView

interface RegionView: BaseListView<BaseAddress> {
    fun setRegions(idsSelected: List<Long>)
    fun onSave(bundle: Bundle)
}
