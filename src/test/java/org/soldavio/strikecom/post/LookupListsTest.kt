/*
 * Tests FieldsManager's checksum-driven loading of the lookup lists, and their storage in Room
 * after a language change. check creates a fresh Recorder for each call, and the Recorder keeps
 * only the checksum and lists that FieldsManager hands on. The second test switches the language
 * through the settings spinner, then reads the stored lists back through FieldDbService. It
 * compares setting.summ with the English checksum and opens event 1 to see its tags labelled from
 * those lists.
 */
package org.soldavio.strikecom.post

import android.content.Intent
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.db.Db
import org.soldavio.strikecom.db.fields.FieldDbService
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.net.manager.fields.FieldsManager
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.net.response.field.Fields
import org.soldavio.strikecom.net.response.field.Version
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class LookupListsTest {
    @get:Rule
    val server = ServerRule()

    @Before
    fun freeSharedDialog() = freeDialogUtil()

    /**
     * Only onCheck and onLoad are recorded; errors, progress and auth callbacks are ignored. A
     * failed load therefore shows up as a timeout in check's wait, not as an exception.
     */
    private class Recorder : FieldsManager.LoadListener {
        var sum: String? = null
        var fields: Fields? = null
        override fun onLoad(result: Fields?) { fields = result }
        override fun onCheck(result: String?) { sum = result }
        override fun onVersion(result: Version?) {}
        override fun showError(text: String) {}
        override fun showError(text: Int) {}
        override fun showHideProgress(isShowHide: Boolean) {}
        override fun onLoaded() {}
        override fun onDisableNet() {}
        override fun onAuthError() {}
    }

    /** The lists FieldsManager hands on for a language and the checksum the app has stored. */
    private fun check(lang: String, stored: String?): Recorder {
        val recorder = Recorder()
        FieldsManager(App.kodein.direct.instance<Api>(), recorder).checkSum(lang, stored)
        // check returns once lists arrive, even when they are empty.
        waitFor { recorder.fields != null }
        return recorder
    }

    @Test
    fun theChecksumDecidesWhetherTheListsAreLoadedAgain() {
        val first = check("ru", null)
        assertNotNull(first.sum)
        assertEquals(27, first.fields!!.getFullList().size) // 8 lists of the seed
        // A matching checksum still delivers a Fields object, but with no entries; that is why
        // check returns at all.
        assertTrue(check("ru", first.sum).fields!!.getFullList().isEmpty()) // same checksum: no reload
        assertEquals(27, check("ru", "stale").fields!!.getFullList().size) // changed: reload
        // Another language gives a different checksum. So passing the Russian sum for "en" still
        // brings all 27 entries.
        val english = check("en", first.sum) // another language has another checksum
        assertNotEquals(first.sum, english.sum)
        assertEquals(27, english.fields!!.getFullList().size)
    }

    @Test
    fun aLanguageChangeStoresTheListsInRoomWhereTagsReadThem() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.btnSetting)!!.performClick()
        // The test waits for the spinner's listener to be attached, so that setSelection reaches
        // the screen.
        waitFor { main.findViewById<Spinner>(R.id.spLang)?.onItemSelectedListener != null }
        main.findViewById<Spinner>(R.id.spLang)!!.setSelection(1) // English
        val fields = FieldDbService(App.kodein.direct.instance<Db>().fieldDao())
        var types: List<FieldItem> = emptyList()
        // The lookup answers through a callback, so it is asked again on every poll until four
        // types have been stored.
        waitFor { fields.loadListByType(Setting.Param.TABLE_TYPES) { types = it }; types.size == 4 }
        assertEquals("Hunger strike", types[0].name) // read back by name
        val setting = App.kodein.direct.instance<Setting>()
        // The stored checksum must equal the one the server gives for "en" with no stored sum.
        assertEquals(check("en", null).sum, setting.summ)

        // The post's labels come from the stored lists.
        val view = openPost(Intent(RuntimeEnvironment.getApplication(), PostActivity::class.java).putExtra("id", 1L).putExtra("kind", true)).postView()
        // The tags now read in English, taken from the stored lists.
        waitFor { view.text(R.id.txtTagType) == "Strike" }
        assertEquals("Ended", view.text(R.id.txtTagStatus))
        // isShown needs the view and all its ancestors to be visible.
        assertTrue(view.v<android.view.View>(R.id.txtTagResult).isShown) // an ended event shows its result
        assertEquals("Partly met", view.text(R.id.txtTagResult))
        assertEquals("Wages", view.text(R.id.txtTagCause))
    }
}
