/*
 * Filter screen whose toolbar shows the filter title and closes on tap. startNewTask opens the
 * root fragment through the overridable openMapFragment hook. When the location chooser returns,
 * onActivityResult reads the coordinates and passes them to every attached map fragment.
 */
package org.soldavio.strikecom.activity.filter

import android.content.Intent
import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseTopAnimationActivity
import org.soldavio.strikecom.activity.other.ChooseLocationActivity
import org.soldavio.strikecom.screen.fragment.filter.FilterMapFragment

open class FilterMapActivity : BaseTopAnimationActivity() {
    companion object {
        const val CODE_UPDATE = 1283
    }

    /**
     * Subclasses override this to choose which root fragment startNewTask opens. The intent extras
     * are passed through unchanged.
     */
    protected open fun openMapFragment() {
        openRootFragment(FilterMapFragment::class.java, intent.extras)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // CODE_GET_LOCATION must match both the request code and the result code, so the chooser
        // has to finish with that same value as its result.
        if (requestCode == ChooseLocationActivity.CODE_GET_LOCATION && resultCode == ChooseLocationActivity.CODE_GET_LOCATION) {
            // Both values are null when no intent comes back, and -1.0 when the extra is missing.
            // addAddress receives them as they are.
            val lat = intent?.getDoubleExtra("latitude", -1.0)
            val lon = intent?.getDoubleExtra("longitude", -1.0)

            for (fragment in supportFragmentManager.fragments) {
                if (fragment is FilterMapFragment) {
                    fragment.addAddress(lat, lon)
                }
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_main_without_top

    /**
     * Before closing, the toolbar tap hides the soft keyboard.
     */
    override fun startNewTask() {
        findViewById<TextView?>(R.id.toolbar)?.text = getString(R.string.filter_title)
        findViewById<TextView?>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }

        openMapFragment()
    }
}
