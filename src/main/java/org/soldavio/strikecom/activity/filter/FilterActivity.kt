/*
 * Variant of the filter activity that shows the filter form as its root fragment, instead of the
 * map fragment. A chosen location is delivered to that form.
 */
package org.soldavio.strikecom.activity.filter

import android.content.Intent
import org.soldavio.strikecom.activity.other.ChooseLocationActivity
import org.soldavio.strikecom.screen.fragment.filter.FilterFragment

class FilterActivity : FilterMapActivity() {
    /**
     * Replaces the parent's map fragment through the startNewTask hook.
     */
    override fun openMapFragment() {
        openRootFragment(FilterFragment::class.java, intent.extras)
    }

    /**
     * The parent override runs first through super, and then the same coordinates go to any filter
     * form. When the returned intent is null, lat and lon are null. When an extra is missing, it
     * is -1.0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == ChooseLocationActivity.CODE_GET_LOCATION && resultCode == ChooseLocationActivity.CODE_GET_LOCATION) {
            val lat = intent?.getDoubleExtra("latitude", -1.0)
            val lon = intent?.getDoubleExtra("longitude", -1.0)

            for (fragment in supportFragmentManager.fragments) {
                if (fragment is FilterFragment) {
                    fragment.addAddress(lat, lon)
                }
            }
        }
    }
}
