/*
 * Runs the app's main screen: a bottom tab bar whose selection swaps the root fragment among map,
 * posts, report and settings views, with openScreen recording which tab is shown. Results from
 * child activities arrive in onActivityResult, which picks a branch by request code and pushes the
 * update into matching fragments found in the fragment manager. A local broadcast receiver,
 * registered in onStart and removed in onStop, tells the posts page to show an update notice. Back
 * press switches to the posts tab before the activity lets it through.
 */
package org.soldavio.strikecom.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.roughike.bottombar.BottomBar
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseActivity
import org.soldavio.strikecom.activity.comment.MessagesActivity
import org.soldavio.strikecom.activity.filter.FilterMapActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.activity.post.SendPostActivity
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.fragment.map.MapsFragment
import org.soldavio.strikecom.screen.fragment.post.PostsPageFragment
import org.soldavio.strikecom.screen.fragment.report.ReportFragment
import org.soldavio.strikecom.screen.fragment.setting.SettingFragment
import org.soldavio.strikecom.util.DialogUtil

class MainActivity : BaseActivity() {
    /**
     * Resource id of the currently selected tab; compared against incoming tab ids to skip
     * reselection and to gate result handling.
     */
    private var openScreen = POSTS

    /**
     * Tab-select callback: sets the toolbar title and opens the fragment class matching the tab
     * id. openScreen is updated before the branch runs, so reselecting the same id returns at
     * once.
     */
    private fun openItem(position: Int) {
        // Kept so the report-auth dialog can send the user back to the tab they came from.
        val previousScreen = openScreen
        if (openScreen == position) {
            return
        }
        openScreen = position
        var cls: Class<out BaseFragment>? = null
        var bundle: Bundle? = null
        when (position) {
            MAPS -> {
                val title: TextView? =
                    findViewById(R.id.toolbar)
                title?.setText(R.string.menu_map)
                cls = MapsFragment::class.java
                bundle = Bundle()
            }
            POSTS -> {
                val title: TextView? =
                    findViewById(R.id.toolbar)
                title?.setText(R.string.menu_main)
                cls = PostsPageFragment::class.java
                bundle = Bundle()
            }
            REPORTS -> {
                // Users without auth get a dialog instead of the report screen: the positive
                // button jumps to settings, the other reselects previousScreen, which differs from
                // the already-updated openScreen and so passes the early return.
                if (setting.isNoAuth) {
                    DialogUtil.showWarningErrorDialog(this, getString(R.string.auth_error_report), { di, _ ->
                        findViewById<BottomBar>(R.id.bnvMain)?.selectTabWithId(SETTING)
                        di?.dismiss()
                    }, { di, _ ->
                        // Go back to the tab that was open before
                        findViewById<BottomBar>(R.id.bnvMain)?.selectTabWithId(previousScreen)
                        di?.dismiss()
                    })
                    return
                }
                val title: TextView? =
                    findViewById(R.id.toolbar)
                title?.setText(R.string.menu_report)
                cls = ReportFragment::class.java
                bundle = Bundle()
            }
            SETTING -> {
                val title: TextView? =
                    findViewById(R.id.toolbar)
                title?.setText(R.string.menu_setting)
                cls = SettingFragment::class.java
                bundle = Bundle()
            }
            else -> {
                findViewById<BottomBar>(R.id.bnvMain)?.selectTabWithId(openScreen)
                return
            }
        }
        // Every branch that reaches here sets both cls and bundle; the lets only unwrap their
        // nullable types.
        cls?.let { bundle?.let { b -> openRootFragment(it, b) } }
    }

    private fun openSendPost() {
        val intent = Intent(this, SendPostActivity::class.java)
        // Uses SendPostActivity.CODE_UPDATE as request code, so its result lands in the first
        // branch of onActivityResult.
        openResultActivity(intent, SendPostActivity.CODE_UPDATE)
    }

    private fun updateMenu() {
        val bottomNavigationView = findViewById<BottomBar>(R.id.bnvMain)
        // Bound reference: each tab selection calls openItem with the tab's resource id.
        bottomNavigationView?.setOnTabSelectListener(this::openItem)
    }

    /**
     * Else-if chain on the request code, so only the first matching branch runs; each branch also
     * checks the result code before touching fragments found in the fragment manager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SendPostActivity.CODE_UPDATE) {
            // Returned from SendPostActivity
            if (openScreen == SETTING && resultCode == SendPostActivity.CODE_UPDATE) {
                for (fragment in supportFragmentManager.fragments) {
                    if (fragment != null && fragment is SettingFragment) {
                        fragment.loadAdmin()
                    }
                }
            }
            if (openScreen == POSTS && resultCode == SendPostActivity.CODE_ADMIN_UPDATE) {
                for (fragment in supportFragmentManager.fragments) {
                    if (fragment != null && fragment is PostsPageFragment) {
                        fragment.onUpdateChildren()
                    }
                }
            }
        } else if (requestCode == MessagesActivity.CODE_UPDATE) {
            // Three result codes are accepted; the first settings, map or posts fragment in
            // manager order is updated and the loop stops. Missing extras give 0, and null data
            // gives null for both values.
            if (resultCode == FilterMapActivity.CODE_UPDATE
                || resultCode == PostActivity.CODE_UPDATE
                || resultCode == MessagesActivity.CODE_UPDATE
            ) {
                for (fragment in supportFragmentManager.fragments) {
                    if (fragment != null && fragment is SettingFragment) {
                        fragment.loadAdmin()
                        break
                    } else if (fragment != null && fragment is MapsFragment) {
                        val id = data?.getIntExtra("id", 0)
                        val extraId = data?.getLongExtra("extraId", 0)
                        fragment.updateMessages(id, extraId)
                        break
                    } else if (fragment != null && fragment is PostsPageFragment) {
                        val id = data?.getIntExtra("id", 0)
                        val extraId = data?.getLongExtra("extraId", 0)
                        fragment.updateMessages(id, extraId)
                        break
                    }
                }
            }
        } else if (requestCode == 1313) {
            // Request and result code must both equal 1313; settings are reloaded from storage
            // before the settings fragment re-reads setting.user.
            if (resultCode == 1313) {
                if (openScreen == SETTING) {
                    for (fragment in supportFragmentManager.fragments) {
                        if (fragment != null && fragment is SettingFragment) {
                            setting.restore()
                            fragment.initAuth(setting.user)
                        }
                    }
                }
            }
        } else if (requestCode == FilterMapActivity.CODE_UPDATE) {
            if (resultCode == FilterMapActivity.CODE_UPDATE) {
                // The label lets break leave the for loop from inside the if chain; only the first
                // posts or map fragment gets refreshed.
                fragloop@ for (fragment in supportFragmentManager.fragments) {
                    if (fragment != null && fragment is PostsPageFragment) {
                        fragment.onUpdateChildren()
                        break@fragloop
                    } else if (fragment != null && fragment is MapsFragment) {
                        fragment.updateScreen()
                        break@fragloop
                    }
                }
            }
        } else if (requestCode == PostActivity.CODE_UPDATE) {
            if (resultCode == PostActivity.CODE_UPDATE) {
                if (openScreen == POSTS && data != null) {
                    for (fragment in supportFragmentManager.fragments) {
                        if (fragment != null && fragment is PostsPageFragment) {
                            // id is null when the "id" extra is absent and add is null when
                            // "extraId" is absent, so the two cases below can tell them apart.
                            val id =
                                if (data.extras?.containsKey("id") == true) data.getLongExtra(
                                    "id",
                                    0
                                ) else null
                            val add = if (data.extras?.containsKey("extraId") == true) data.getBooleanExtra(
                                "extraId",
                                true
                            ) else null
                            // With both extras present, e.g. id 42 and extraId false, the
                            // favourite state of item 42 is updated and onActivityResult returns;
                            // otherwise removeItem gets id, which may be null.
                            if (id != null && add != null) {
                                fragment.updateToFavorite(id, add)
                                return
                            } else {
                                fragment.removeItem(id)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Admin data is reloaded on each resume, but only while the settings tab is the open
        // screen.
        if (openScreen != SETTING) {
            return
        }
        for (fragment in supportFragmentManager.fragments) {
            if (fragment != null && fragment is SettingFragment) {
                fragment.loadAdmin()
                break
            }
        }
    }

    public override fun openSendPostWithChecking() {
        // Network is checked before auth, so an offline user without auth sees no auth dialog from
        // this method.
        if (!checkNetworkAvailable()) {
            return
        }
        if (setting.isNoAuth) {
            // Already on settings, so the warning only dismisses; elsewhere the auth dialog
            // switches the bar to the settings tab.
            if (openScreen == SETTING) {
                DialogUtil.showWarningErrorDialog(
                    this,
                    getString(R.string.auth_error_content_short),
                    { di, _ ->
                        di?.dismiss()
                    }
                )
            } else {
                DialogUtil.showErrorAuthDialog(this) { di, _ ->
                    findViewById<BottomBar>(R.id.bnvMain)?.selectTabWithId(SETTING)
                    di?.dismiss()
                }
            }
        } else {
            openSendPost()
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_menu
    }

    override fun initViews() {
        // Tab items are loaded by updateDrawer before POSTS is selected by id; the select listener
        // is attached last.
        updateDrawer()
        findViewById<BottomBar>(R.id.bnvMain)?.selectTabWithId(POSTS)
        updateMenu()
    }

    /**
     * Resets to the posts page directly, setting openScreen and opening the fragment without going
     * through openItem or the tab bar.
     */
    override fun startNewTask() {
        openScreen = POSTS
        val title: TextView? =
            findViewById(R.id.toolbar)
        title?.setText(R.string.menu_main)
        openRootFragment(PostsPageFragment::class.java, Bundle())
    }

    override fun updateDrawer() {
        prepareDrawer()
        // Reloading items from XML and then reselecting openScreen keeps the bar on the tracked
        // tab.
        findViewById<BottomBar>(R.id.bnvMain)?.setItems(R.xml.menu)
        findViewById<BottomBar>(R.id.bnvMain)?.selectTabWithId(openScreen)
    }

    /**
     * Shows the update notice on the first posts fragment only when the intent's extras carry
     * UPDATE_DATA as true.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            if (extras != null && extras.getBoolean(UPDATE_DATA)) {
                for (fragment in supportFragmentManager.fragments) {
                    if (fragment != null && fragment is PostsPageFragment) {
                        fragment.showUpdate()
                        break
                    }
                }
            }
        }
    }

    /**
     * Returns true after consuming back by switching to posts; false once posts fills the
     * container, leaving back handling to the caller. A null fragment manager counts as posts not
     * open.
     */
    override fun handleRootBackPress(): Boolean {
        val fm = currentFragmentManager
        val isPostsOpen =
            fm?.findFragmentById(R.id.container) is PostsPageFragment
        if (!isPostsOpen) {
            findViewById<BottomBar>(R.id.bnvMain)?.selectTabWithId(POSTS)
            return true
        }
        return false
    }

    override fun onStart() {
        super.onStart()
        // Registered here and removed in onStop, so broadcasts are only received while the
        // activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMessageReceiver, IntentFilter(
                UPDATE_DATA
            )
        )
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

    companion object {
        /**
         * Tab ids are the bottom bar's item resource ids, matched in openItem's when and passed to
         * selectTabWithId.
         */
        private val MAPS = R.id.btnMap
        private val POSTS = R.id.btnMain
        private val REPORTS = R.id.btnReport
        private val SETTING = R.id.btnSetting

        /**
         * Used both as the broadcast action in the receiver's filter and as the boolean extra key
         * it checks.
         */
        const val UPDATE_DATA: String = "update"

    }
}
