package org.soldavio.strikecom.filter

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import io.reactivex.functions.Action
import java.util.Calendar
import java.util.concurrent.TimeUnit
import me.gujun.android.taggroup.TagGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.activity.filter.FilterActivity
import org.soldavio.strikecom.activity.other.ChooseLocationActivity
import org.soldavio.strikecom.db.Db
import org.soldavio.strikecom.db.fields.FieldDbService
import org.soldavio.strikecom.model.Filter
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.post.feedPage
import org.soldavio.strikecom.post.ids
import org.soldavio.strikecom.post.list
import org.soldavio.strikecom.post.page
import org.soldavio.strikecom.post.setting
import org.soldavio.strikecom.post.start
import org.soldavio.strikecom.waitFor

/** The feed's filter screen: what it saves, its date and radius rules, and the query values the feed sends. */
@RunWith(RobolectricTestRunner::class)
class FeedFilterTest {
    @get:Rule
    val server = ServerRule()

    /** The intent with which the feed opened the filter screen. */
    private lateinit var opener: Intent

    @Before
    fun signedOut() = FirebaseAuth.resetForTests()

    @Test
    fun theFilterChosenOnItsScreenIsSavedAndTheFeedFollowsItUntilCleared() {
        val main = start() // a fresh install: the lookup lists come from the server before the screens read them
        val list = main.list(0)
        waitFor { list.ids().size == 6 }
        val tab = main.page().requireView().findViewById<TextView>(R.id.tabFilters)!!

        var filter = openFilters(main)
        // Events only, of type Strike, status Ended, industry Transport, with a tag, a text and dates.
        filter.view<RadioButton>(R.id.rbStrike).performClick()
        filter.view<RecyclerView>(R.id.rvTypes).tap("Strike")
        filter.view<RecyclerView>(R.id.rvStatus).tap("Ended")
        filter.view<RecyclerView>(R.id.rvIndustry).tap("Transport")
        filter.view<TagGroup>(R.id.tgTags).setTags("метро")
        filter.view<EditText>(R.id.edtContent).setText("зарплат")
        filter.pickDate(R.id.btnDateTo, 2025, Calendar.MARCH, 1)
        filter.pickDate(R.id.btnDateFrom, 2025, Calendar.FEBRUARY, 15)
        // A radius of 10 km around a point chosen on the map screen.
        filter.view<CheckBox>(R.id.cnbRadius).performClick()
        filter.view<SeekBar>(R.id.sbRadius).progress = 10
        filter.view<View>(R.id.txtPlace).performClick()
        val choose = shadowOf(filter).nextStartedActivityForResult
        assertEquals(ChooseLocationActivity::class.java.name, choose.intent.component!!.className)
        assertEquals(1245, choose.requestCode)
        shadowOf(filter).receiveResult(choose.intent, 1245, Intent().putExtra("latitude", 55.75).putExtra("longitude", 37.62))
        assertEquals(View.VISIBLE, filter.view<View>(R.id.imgMap).visibility)
        filter.searchAndReturnTo(main)

        // Of the seed only event 2 (20 Feb 2025, Moscow metro) matches everything.
        waitFor { tab.text.toString() == "Filters *" }
        waitFor { list.ids() == listOf(2L) }

        // The screen opens on the saved filter; clear resets it, and search then drops the filter.
        filter = openFilters(main)
        waitFor { filter.view<EditText>(R.id.edtContent).text.toString() == "зарплат" }
        assertTrue(filter.view<RadioButton>(R.id.rbStrike).isChecked)
        filter.view<View>(R.id.btnClear).performClick()
        assertTrue(filter.view<RadioButton>(R.id.rbAll).isChecked)
        assertEquals("", filter.view<EditText>(R.id.edtContent).text.toString())
        filter.view<TagGroup>(R.id.tgTags).setTags()
        filter.searchAndReturnTo(main)
        waitFor { tab.text.toString() == "Filters" }
        waitFor { list.ids() == listOf(102L, 4L, 101L, 3L, 2L, 1L) }
        assertTrue(setting.getFilter().isDefault())
    }

    @Test
    fun theDateRangeStaysWithin365DaysWhicheverEndIsPicked() {
        val filter = Robolectric.buildActivity(FilterActivity::class.java).setup().get().ready()
        val day = Calendar.getInstance()
        day.add(Calendar.DAY_OF_YEAR, -100)
        filter.pickDate(R.id.btnDateTo, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        // The start was after this end: it moves 30 days before it.
        day.add(Calendar.DAY_OF_YEAR, -30)
        assertEquals(filter.getString(R.string.maps_from, format(day)), filter.view<TextView>(R.id.btnDateFrom).text.toString())
        day.add(Calendar.DAY_OF_YEAR, -370)
        filter.pickDate(R.id.btnDateFrom, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        // 400 days: the picked start is pulled to 365 days before the end.
        val today = Calendar.getInstance()
        filter.pickDate(R.id.btnDateTo, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        // 465 days: the picked end is pulled back to 365 days after the start, 100 days ago.
        today.add(Calendar.DAY_OF_YEAR, -100)
        assertEquals(filter.getString(R.string.maps_to, format(today)), filter.view<TextView>(R.id.btnDateTo).text.toString())
        filter.view<View>(R.id.btnSearch).performClick()
        val saved = setting.getFilter()
        assertEquals(TimeUnit.DAYS.toMillis(365), saved.dateEnd!! - saved.dateStart!!)
        assertTrue(saved.isDate)
    }

    @Test
    fun aRadiusNeedsAPlaceAndNewsDropTheEventChips() {
        loadLookupLists()
        val filter = Robolectric.buildActivity(FilterActivity::class.java).setup().get().ready()
        filter.view<RecyclerView>(R.id.rvTypes).tap("Забастовка")
        filter.view<CheckBox>(R.id.cnbRadius).performClick()
        filter.view<View>(R.id.btnSearch).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Choose a place for the radius" }
        assertFalse(filter.isFinishing)
        assertTrue(setting.getFilter().isDefault())

        filter.view<CheckBox>(R.id.cnbRadius).performClick()
        filter.view<RadioButton>(R.id.rbNews).performClick()
        filter.view<View>(R.id.btnSearch).performClick()
        assertTrue(filter.isFinishing)
        assertEquals(false, setting.getFilter().kind)
        assertEquals(emptyList<Long>(), setting.getFilter().types)
        assertEquals(null, setting.getFilter().radius)
    }

    @Test
    fun eachFilterValueReachesTheServer() {
        fun events(set: Filter.() -> Unit) = Filter().apply { kind = true; set() }
        val day = { y: Int, m: Int, d: Int -> Calendar.getInstance().apply { clear(); set(y, m, d) }.timeInMillis }
        val cases = listOf(
            Filter().apply { kind = false; tags = mutableListOf("закон"); types = mutableListOf(1L) } to listOf(102L),
            events { types = mutableListOf(4L) } to listOf(4L),
            events { statuses = mutableListOf(2L) } to listOf(4L),
            events { industries = mutableListOf(1L) } to listOf(3L, 2L, 1L),
            events { tags = mutableListOf("депо") } to listOf(3L),
            events { fulltext = "пикет" } to listOf(3L),
            events { dateStart = day(2025, Calendar.FEBRUARY, 15); dateEnd = day(2025, Calendar.MARCH, 1) } to listOf(2L),
            events { radius = 5; latitude = 55.8012; longitude = 37.5843 } to listOf(3L),
            events { latitude = 55.8012; longitude = 37.5843 } to listOf(4L, 3L, 2L, 1L),
            Filter().apply { fulltext = "забастов" } to listOf(102L, 4L, 2L),
            Filter().apply { types = mutableListOf(4L) } to listOf(102L, 4L, 101L),
        )
        for ((filter, ids) in cases) assertEquals(filter.toJson(), ids, feedPage(filter).map { it.id })
    }

    /** The lookup lists in the cache, as the Settings screen stores them. */
    private fun loadLookupLists() {
        val fields = App.kodein.direct.instance<Api>().getFields("application/json", "ru").blockingFirst().body()!!.data!!
        var saved = false
        FieldDbService(App.kodein.direct.instance<Db>().fieldDao()).reSave(fields.getFullList().toMutableList(), Action { saved = true })
        waitFor { saved }
    }

    /** Taps the Filters tab of the feed and starts the screen it asks for. */
    private fun openFilters(main: MainActivity): FilterActivity {
        main.page().requireView().findViewById<View>(R.id.tabFilters)!!.performClick()
        val opened = shadowOf(main).nextStartedActivityForResult
        assertEquals(1283, opened.requestCode)
        opener = opened.intent
        return Robolectric.buildActivity(FilterActivity::class.java, opened.intent).setup().get().ready()
    }

    /** Taps search and hands the screen's result back to the feed. */
    private fun FilterActivity.searchAndReturnTo(main: MainActivity) {
        view<View>(R.id.btnSearch).performClick()
        assertTrue(isFinishing)
        shadowOf(main).receiveResult(opener, shadowOf(this).resultCode, shadowOf(this).resultIntent)
    }

    /** Waits until the screen has shown the saved filter: it does so once the last lookup list (statuses) is in. */
    private fun FilterActivity.ready(): FilterActivity {
        waitFor { view<RecyclerView>(R.id.rvStatus).adapter != null }
        return this
    }

    private fun <T : View> FilterActivity.view(id: Int): T = findViewById<T>(id)!!

    /** Opens the date dialog of a button and picks a day in it. */
    private fun FilterActivity.pickDate(button: Int, year: Int, month: Int, day: Int) {
        view<View>(button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(year, month, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { !dialog.isShowing }
    }

    /** Taps the chip with this text. */
    private fun RecyclerView.tap(text: String) {
        waitFor { (adapter?.itemCount ?: 0) > 0 }
        measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        layout(0, 0, 2000, 400)
        val chip = (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView as TextView }
            .first { it.text.toString() == text }
        chip.performClick()
    }

    private fun format(day: Calendar) = java.text.SimpleDateFormat("dd.MM.yy", java.util.Locale.getDefault()).format(day.time)
}
