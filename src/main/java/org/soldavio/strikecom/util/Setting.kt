/*
 * Keeps the app's per-user settings (session, identity, favorites, push switches, filters,
 * language, map position) in memory and mirrors them to one private SharedPreferences file. The
 * constructor loads everything through restore(). Mutators change fields, and most then call
 * saveAll(), which rewrites every key at once; some setters only change memory until the next
 * saveAll(). The session and the sign-in uid are held Base64-encoded and decoded on read. Filters
 * are kept both as objects and as JSON strings, and the strings are what get stored and parsed
 * back with Gson.
 */
package org.soldavio.strikecom.util

import android.content.Context
import android.location.Location
import android.util.Base64
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseUser
import com.google.gson.Gson
import java.util.Calendar
import java.util.Locale
import org.soldavio.strikecom.model.Filter
import org.soldavio.strikecom.model.FilterMap
import org.soldavio.strikecom.model.FilterPush
import org.soldavio.strikecom.net.response.setting.User
import org.soldavio.strikecom.net.response.setting.UserInfo

/**
 * Each instance reads the preference file when built, so two instances hold separate copies that
 * meet only through saveAll() and restore().
 */
class Setting(private val context: Context) {

    /**
     * Preference keys and fixed codes. The keys are vars, so reassigning one at runtime changes
     * where every later read and write goes.
     */
    object Param {

        internal var PREF_NAME: String = Setting::class.java.name + "_preference"
        internal var TAG_LANGUAGE: String = "lang"
        internal var TAG_TOKEN: String = "token"
        internal var TAG_SESSION: String = "session"
        internal var TAG_ADMIN: String = "permission"
        internal var TAG_EMAIL: String = "email"
        internal var TAG_NAME: String = "name"
        internal var TAG_USER_ID: String = "userId"
        internal var TAG_IMAGE: String = "image"
        internal var TAG_PUSH: String = "push"
        internal var TAG_RADIUS: String = "radius"
        internal var TAG_PUSH_NEWS: String = "pushNews"
        internal var TAG_PUSH_POST: String = "pushPost"
        internal var TAG_FAVORITES_EVENT: String = "favoritesIdsEvent"
        internal var TAG_FAVORITES_NEWS: String = "favoritesIdsNews"
        internal var TAG_LAT: String = "lat"
        internal var TAG_LNG: String = "lng"
        internal var TAG_CHECK_SUMM: String = "checkSumm"

        internal var TABLE_CAUSES: String = "causes"
        internal var TABLE_TYPES: String = "types"
        internal var TABLE_COMPLAIN: String = "complain"
        internal var TABLE_NETWORKS: String = "networks"
        internal var TABLE_REGIONS: String = "regions"
        internal var TABLE_COUTRIES: String = "countries"
        internal var TABLE_STATUSES: String = "statuses"
        internal var TABLE_RESULTS: String = "results"
        internal var TABLE_INDYSTRIES: String = "inndystries"

        internal var EVENT_STATUS_END: Long = 1

        internal var TAG_REWARD: String = "reward"
        internal var TAG_THEME: String = "isTheme"

        internal var NEWS_RU = "news_ru"
        internal var NEWS_EN = "news_en"
        internal var NEWS_ES = "news_es"
        internal var NEWS_DE = "news_de"
        // Every language's news topic
        internal val NEWS_TOPICS get() = listOf(NEWS_RU, NEWS_EN, NEWS_ES, NEWS_DE)

        internal var EVENT_RU = "events_ru"
        internal var EVENT_EN = "events_en"
        internal var EVENT_ES = "events_es"
        internal var EVENT_DE = "events_de"
        // Every language's event topic
        internal val EVENT_TOPICS get() = listOf(EVENT_RU, EVENT_EN, EVENT_ES, EVENT_DE)

        internal var ADMIN = "admin"
        internal var MODERATED = "moderated"

        internal var TEXT_SIZE = "textSize"
        internal var TAG_LAST_AUTH = "lastAuth"

        internal var TAG_FILTER = "filter"
        internal var TAG_FILTER_PUSH = "filterPush"
        internal var TAG_FILTER_MAP: String = "filterMap"

        /**
         * Upper bound for post text size: 12f + 10 = 22f.
         */
        const val DEFAULT_TEXT_SIZE = 12f
        const val MAX_TEXT_SIZE = DEFAULT_TEXT_SIZE + 10

        /**
         * NO_AUTH is the default for lastAuth, EMPTY the userId when none is stored, and PER_* are
         * the levels held in admin.
         */
        const val NO_AUTH = -1
        const val EMPTY = 0L
        const val PER_USER = 0
        const val PER_ADMIN = 1
        const val PER_EDITOR = 2

        const val PASSWORD = 0
        const val GOOGLE = 1
        const val TWITTER = 2

    }

    /**
     * Language codes checked by getCode(); DEF means follow the device locale.
     */
    object Default {
        internal val EN: String = "en"
        internal val RU: String = "ru"
        internal val DE: String = "de"
        internal val ES: String = "es"
        internal val GL: String = "gl"
        internal val DEF: String = "def"
        internal val ALL: String = "all"
    }

    var image: String? = null
        private set
    var name: String? = null
        private set
    var email: String? = null
    /**
     * Base64 of the sign-in uid, as written by setToken().
     */
    private var token: String? = null
    var reward: Int = 0
    var isTheme = false
    /**
     * Search radius in kilometres; -1 means unset.
     */
    var radius = -1
    var lastAuth = Param.NO_AUTH
    var language: String = Default.DEF
        private set
    private var userId: Long = Param.EMPTY
    /**
     * Base64 of the session string, as written by setSession().
     */
    private var session: String? = null
    private var checkSumm: String? = null
    /**
     * Comma-separated ids, for example "3,7"; null or empty means no favorites.
     */
    private var favoritesNews: String? = null
    private var favoritesEvent: String? = null
    /**
     * JSON copies of the three filter objects; these strings are what saveAll() writes.
     */
    private var filters: String? = null
    private var filtersPush: String? = null
    private var filtersMap: String? = null
    private var admin: Int? = Param.PER_USER
    private var textSize = Param.DEFAULT_TEXT_SIZE
    private var push = true
    private var pushPost = true
    private var pushNews = true

    /**
     * Stored as Float, so setLat()/setLng() drop Double precision.
     */
    private var lat: Float = 0f
    private var lng: Float = 0f
    private var filter: Filter? = null
    private var filterPush: FilterPush? = null
    private var filterMap: FilterMap? = null

    /**
     * Resolves the language actually used: DEF falls back to the device locale, and any code
     * outside ru/en/de/es/gl becomes ru. For example, a "fr" device with language DEF gives "ru",
     * while a stored "gl" is returned unchanged.
     */
    fun getCode(): String {
        var variant = if (isDefLang) Locale.getDefault().language else language

        val contains = (variant == Default.RU ||
                variant == Default.EN ||
                variant == Default.DE ||
                variant == Default.ES)

        if (!contains && variant != Default.GL) variant = Default.RU

        return variant
    }

    private val isDefLang get() = language == Default.DEF

    /**
     * A missing filter yields a fresh default object that is not stored, so changes to it are lost
     * unless passed back through setFilter().
     */
    fun getFilter() = filter ?: Filter()
    fun getFilterMap() = filterMap ?: FilterMap()
    fun getFilterPush() = filterPush ?: FilterPush()

    /**
     * Updates both the object and its JSON copy before saving, so saveAll() writes the new filter.
     */
    fun setFilter(filter: Filter) {
        this.filter = filter
        filters = filter.toJson()
        saveAll()
    }

    fun setFilter(filter: FilterPush) {
        this.filterPush = filter
        filtersPush = filter.toJson()
        saveAll()
    }

    fun setFilter(filter: FilterMap) {
        this.filterMap = filter
        filtersMap = filter.toJson()
        saveAll()
    }

    /**
     * These push setters change memory only; the value reaches disk on the next saveAll().
     */
    fun isPostPush() = pushPost
    fun setPostPush(push: Boolean) {
        pushPost = push
    }

    fun isNewsPush() = pushNews
    fun setNewsPush(push: Boolean) {
        pushNews = push
    }

    fun isSubsPush() = push
    fun setSubsPush(push: Boolean) {
        this.push = push
    }

    /**
     * True when there is no session or it is empty; the auth-gated members key off this.
     */
    val isNoAuth: Boolean
        get() = session == null || session!!.isEmpty()

    fun isUserAdmin() = admin == Param.PER_ADMIN

    /**
     * Returns the raw permission level, treating null as PER_USER.
     */
    val isAdmin get() = admin ?: Param.PER_USER
    /**
     * Compares the stored point with the given one; null always counts as near.
     * Location.distanceTo gives metres, hence radius * 1000.
     */
    fun isNear(latlng: LatLng?): Boolean {
        if (latlng == null) return true
        val startPoint = Location("")
        startPoint.latitude = lat.toDouble()
        startPoint.longitude = lng.toDouble()

        val endPoint = Location("")
        endPoint.latitude = latlng.latitude
        endPoint.longitude = latlng.longitude

        // With radius 5 the limit is 5000 m; with the default -1 it is -1000, so no non-null point
        // passes.
        return (startPoint.distanceTo(endPoint) <= radius * 1000)
    }

    /**
     * True only when a non-default push filter has a region list that does not contain id. For
     * example, regions [1, 2] and id 3 gives true; a null id or default regions gives false.
     */
    fun isExistRegionFilter(id: Long?): Boolean {
        if (id == null) return false

        if (filterPush?.isDefaultRegion() == true) {
            return false
        }
        val regions = filterPush?.regions

        return regions != null && !regions.contains(id)
    }

    fun isUserEditor() = admin == Param.PER_EDITOR

    /**
     * Same rule as the region check but over filterPush.types and isDefault().
     */
    fun isExistFilter(id: Long?): Boolean {
        if (id == null) return false

        if (filterPush?.isDefault() == true) {
            return false
        }

        val types = filterPush?.types

        return types != null && !types.contains(id)
    }

    /**
     * Builds the HTTP header value from the decoded session; null when there is no session.
     */
    val authToken: String?
        get() {
            val session = getSession() ?: return null
            return "Bearer $session"
        }

    /**
     * Returns "0" when no user id is stored.
     */
    fun getUserId(): String = userId.toString()

    /**
     * Decodes the stored token back to the plain uid.
     */
    val correctToken: String?
        get() {
            return token?.let { token ->
                val data = Base64.decode(token, Base64.DEFAULT)
                String(data)
            }
        }

    fun getLat() = lat

    fun getLng() = lng

    val summ: String?
        get() = checkSumm

    /**
     * Null when the map filter has no start date; otherwise a Calendar set to that epoch
     * millisecond value. dateStop works the same way on dateEnd.
     */
    val dateStart: Calendar?
        get() {
            if (filterMap?.dateStart == null) return null

            val calendar = Calendar.getInstance()

            if (filterMap?.dateStart != null) {
                calendar.timeInMillis = filterMap?.dateStart ?: 0
            }

            return calendar
        }

    val dateStop: Calendar?
        get() {
            if (filterMap?.dateEnd == null) return null

            val calendar = Calendar.getInstance()

            if (filterMap?.dateEnd != null) {
                calendar.timeInMillis = filterMap?.dateEnd ?: 0
            }

            return calendar
        }

    /**
     * Reverses setSession(): Base64-decodes the stored value back to the plain session text.
     */
    fun getSession(): String? {
        return session?.let { token ->
            val data = Base64.decode(token, Base64.DEFAULT)
            String(data)
        }
    }

    /**
     * Returns the still-encoded token; Base64.DEFAULT wraps lines, so the newlines it inserts are
     * removed here.
     */
    fun getToken(): String? {
        return token?.replace("\n", "")
    }

    /**
     * Splitting "" yields [""], so empty pieces are dropped before parsing; a non-numeric piece
     * would throw NumberFormatException.
     */
    private fun getIdsFavorites(eventNews: Boolean): MutableList<Long> {
        return getListFavorites(eventNews)
            .filter { it.isNotEmpty() }
            .map { it.toLong() }
            .toMutableList()
    }

    fun isDateClear(): Boolean {
        return filterMap?.dateStart == null && filterMap?.dateEnd == null
    }

    /**
     * eventNews true selects event favorites, false selects news favorites.
     */
    private fun getListFavorites(eventNews: Boolean): MutableList<String> {
        return if (eventNews) (favoritesEvent?.split(",")?.toMutableList() ?: mutableListOf())
        else (favoritesNews?.split(",")?.toMutableList() ?: mutableListOf())
    }


    /**
     * Null when signed out; otherwise a snapshot of identity fields, with uuid the encoded token
     * and session the decoded one.
     */
    val user: User?
        get() {
            if (isNoAuth) return null

            return User().apply {
                uuid = this@Setting.getToken()
                session = this@Setting.getSession()
                admin = this@Setting.admin ?: Param.PER_USER
                name = this@Setting.name
                image = this@Setting.image
                email = this@Setting.email
            }
        }

    /**
     * Event ids first, then news ids, so an id present in both appears twice.
     */
    val idsFavorites: List<Long>
        get() {
            val result = mutableListOf<Long>()

            result.addAll(getIdsFavorites(true))//event
            result.addAll(getIdsFavorites(false))//news

            return result
        }

    /**
     * Set-like view of idsFavorites; duplicate ids collapse into one key.
     */
    val idsMapFavorites: HashMap<Long, Boolean>
        get() {
            val result = HashMap<Long, Boolean>()

            idsFavorites.forEach { result[it] = true }

            return result
        }

    /**
     * Loads stored values when the object is created, so callers see persisted state at once.
     */
    init {
        restore()
    }

    fun setLat(lat: Double) {
        this.lat = lat.toFloat()
    }

    fun setLng(lng: Double) {
        this.lng = lng.toFloat()
    }

    /**
     * Reads every key back into memory. Filters are parsed only when their JSON is non-empty, so
     * an empty entry leaves the current object in place.
     */
    fun restore() {

        val sharedPref = context.getSharedPreferences(Param.PREF_NAME, Context.MODE_PRIVATE)

        token = sharedPref.getString(Param.TAG_TOKEN, null)
        isTheme = sharedPref.getBoolean(Param.TAG_THEME, false)
        session = sharedPref.getString(Param.TAG_SESSION, null)
        email = sharedPref.getString(Param.TAG_EMAIL, null)
        admin = sharedPref.getInt(Param.TAG_ADMIN, Param.PER_USER)
        userId = sharedPref.getLong(Param.TAG_USER_ID, Param.EMPTY)
        filters = sharedPref.getString(Param.TAG_FILTER, null)
        if (!filters.isNullOrEmpty()) {
            filter = Gson().fromJson(filters, Filter::class.java)
        }
        filtersPush = sharedPref.getString(Param.TAG_FILTER_PUSH, null)
        if (!filtersPush.isNullOrEmpty()) {
            filterPush = Gson().fromJson(filtersPush, FilterPush::class.java)
        }
        filtersMap = sharedPref.getString(Param.TAG_FILTER_MAP, null)
        if (!filtersMap.isNullOrEmpty()) {
            filterMap = Gson().fromJson(filtersMap, FilterMap::class.java)
        }
        lastAuth = sharedPref.getInt(Param.TAG_LAST_AUTH, Param.NO_AUTH)
        checkSumm = sharedPref.getString(Param.TAG_CHECK_SUMM, null)
        name = sharedPref.getString(Param.TAG_NAME, null)
        image = sharedPref.getString(Param.TAG_IMAGE, null)
        favoritesEvent = sharedPref.getString(Param.TAG_FAVORITES_EVENT, null)
        favoritesNews = sharedPref.getString(Param.TAG_FAVORITES_NEWS, null)

        push = sharedPref.getBoolean(Param.TAG_PUSH, true)
        pushPost = sharedPref.getBoolean(Param.TAG_PUSH_POST, true)
        pushNews = sharedPref.getBoolean(Param.TAG_PUSH_NEWS, true)
        textSize = sharedPref.getFloat(Param.TEXT_SIZE, Param.DEFAULT_TEXT_SIZE)
        reward = sharedPref.getInt(Param.TAG_REWARD, 0)
        radius = sharedPref.getInt(Param.TAG_RADIUS, -1)
        lat = sharedPref.getFloat(Param.TAG_LAT, 0f)
        lng = sharedPref.getFloat(Param.TAG_LNG, 0f)
        // getString can return null for a stored null, hence the second fallback to DEF.
        language = sharedPref.getString(Param.TAG_LANGUAGE, Default.DEF) ?: Default.DEF
    }

    /**
     * Writes every field in one editor. SharedPreferences treats a null putString as a removal, so
     * cleared fields drop their keys.
     */
    fun saveAll() {
        val sharedPref = context.getSharedPreferences(Param.PREF_NAME, Context.MODE_PRIVATE)

        with(sharedPref.edit()) {
            putString(Param.TAG_TOKEN, token)
            putBoolean(Param.TAG_THEME, isTheme)
            putString(Param.TAG_SESSION, session)
            putString(Param.TAG_EMAIL, email)
            putInt(Param.TAG_ADMIN, admin ?: Param.PER_USER)
            putInt(Param.TAG_LAST_AUTH, lastAuth)
            putLong(Param.TAG_USER_ID, userId)
            putString(Param.TAG_FILTER, filters)
            putString(Param.TAG_FILTER_PUSH, filtersPush)
            putString(Param.TAG_FILTER_MAP, filtersMap)
            putString(Param.TAG_CHECK_SUMM, checkSumm)
            putString(Param.TAG_NAME, name)
            putString(Param.TAG_IMAGE, image)
            putString(Param.TAG_FAVORITES_EVENT, favoritesEvent)
            putString(Param.TAG_FAVORITES_NEWS, favoritesNews)
            putBoolean(Param.TAG_PUSH, push)
            putBoolean(Param.TAG_PUSH_POST, pushPost)
            putBoolean(Param.TAG_PUSH_NEWS, pushNews)
            putInt(Param.TAG_REWARD, reward)
            putInt(Param.TAG_RADIUS, radius)
            putFloat(Param.TEXT_SIZE, textSize)
            putFloat(Param.TAG_LAT, lat)
            putFloat(Param.TAG_LNG, lng)
            putString(Param.TAG_LANGUAGE, language)
            // apply() commits to memory at once and writes to disk asynchronously.
            apply()
        }
    }

    /**
     * Changing the language drops checkSumm, so a checksum taken under the old language is not
     * kept; saving the same language keeps it.
     */
    fun saveLang(language: String) {
        //clear checksumm when the language changes
        if (this.language != language) {
            checkSumm = null
        }

        this.language = language
        saveAll()
    }

    /**
     * Searches event and news favorites together.
     */
    fun isFavorite(newsId: Long?): Boolean {
        return idsFavorites.contains(newsId)
    }

    /**
     * Encodes before storing; getSession() decodes. Not saved until saveAll().
     */
    fun setSession(session: String?) {
        this.session = if (session == null) null else Base64.encodeToString(session.toByteArray(), Base64.DEFAULT)
    }

    fun setAdmin(admin: Int?) {
        this.admin = admin
    }

    fun getPostSize() = textSize

    /**
     * Unlike the push setters, this persists immediately.
     */
    fun setPostSize(size: Float) {
        textSize = size
        saveAll()
    }

    /**
     * Memory only until the next saveAll().
     */
    fun incrReward() {
        reward++
    }

    /**
     * Joins ids with commas into the chosen favorites string, for example [3, 7] becomes "3,7" and
     * an empty list becomes "". Does not save.
     */
    private fun updateFavorite(eventNews: Boolean, list: List<Long>) {
        val stringBuilder = StringBuilder()

        list.forEach { id ->
            stringBuilder.append(id)
            if (list.indexOf(id) < list.size - 1) {
                stringBuilder.append(",")
            }
        }

        if (eventNews) favoritesEvent = stringBuilder.toString()
        else favoritesNews = stringBuilder.toString()
    }

    /**
     * Toggles one id: adds it if absent, removes it if present, then persists. Does nothing when
     * signed out or when the id is null.
     */
    fun addOrRemoveBaseToFavorite(eventNews: Boolean, newsId: Long?) {
        if (isNoAuth) return
        if (newsId == null) return
        val ids = getIdsFavorites(eventNews)

        if (!ids.contains(newsId)) {
            ids.add(newsId)
        } else {
            ids.remove(newsId)
        }

        updateFavorite(eventNews, ids)

        saveAll()
    }

    /**
     * Resets the map filter's dates and checkSumm.
     */
    fun clearDates() {
        checkSumm = null
        filterMap?.dateStart = null
        filterMap?.dateEnd = null
        // If there is no map filter, the JSON copy becomes null and its key is removed on save.
        filtersMap = filterMap?.toJson()
        saveAll()
    }

    /**
     * These wrappers replace the whole list and do not save; callers such as updateUser(UserInfo)
     * save afterwards.
     */
    fun updateEventFavorite(list: List<Long>) {
        updateFavorite(true, list)
    }

    fun updateNewsFavorite(list: List<Long>) {
        updateFavorite(false, list)
    }

    /**
     * Encodes the raw value; getToken() returns the encoded form and correctToken the decoded one.
     */
    private fun setToken(token: String?) {
        this.token = if (token == null) null else Base64.encodeToString(token.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Takes the ID token at once when its task is complete; a token still being fetched is stored
     * when it comes, the session kept till then.
     */
    fun updateUser(user: FirebaseUser?) {
        if (user == null) return
        this.name = user.displayName
        this.email = user.email
        this.image = user.photoUrl?.toString()
        // The token field holds the Base64 of the uid, not the ID token; the ID token goes to the
        // session.
        setToken(user.uid)
        val task = user.getIdToken(false)
        // The saveAll() below has already run by the time the listener fires, so the listener
        // saves again.
        if (!task.isComplete) task.addOnSuccessListener { setSession(it.token); saveAll() }
        else setSession(task.result?.token)
        saveAll()
    }

    /**
     * A null summ keeps the current checksum. Not saved until saveAll().
     */
    fun updateVersion(summ: String?) {
        this.checkSumm = summ ?: this.checkSumm
    }

    /**
     * Clears identity, favorites, filters, reward and permission, and turns subscription push back
     * on. Language, theme, text size, position, radius, lastAuth, checkSumm and the news/post push
     * switches are left as they are.
     */
    fun logOut() {
        token = null
        userId = Param.EMPTY
        session = null
        email = null
        name = null
        image = null
        favoritesNews = null
        favoritesEvent = null
        push = true
        admin = Param.PER_USER
        reward = 0
        filters = null
        filtersMap = null
        filtersPush = null
        // Memory gets fresh default filters while their JSON copies are null, so after a restore()
        // the getters still return new defaults.
        filter = Filter()
        filterPush = FilterPush()
        filterMap = FilterMap()

        saveAll()
    }

    /**
     * A null user resets id, permission, reward and both favorite lists to empty values.
     */
    fun updateUser(user: UserInfo?) {
        userId = user?.id ?: Param.EMPTY
        // Only PER_ADMIN or PER_USER can result here, so an editor level is replaced by PER_USER.
        admin = if (user?.isAdmin == true) Param.PER_ADMIN else Param.PER_USER
        reward = user?.reward ?: 0
        updateEventFavorite(user?.events ?: mutableListOf())
        updateNewsFavorite(user?.news ?: mutableListOf())
        saveAll()
    }

    /**
     * Creates the map filter if needed, sets both dates in epoch milliseconds, refreshes the JSON
     * copy and persists.
     */
    fun setDate(dStart: Long, dStop: Long) {
        if (this.filterMap == null) this.filterMap = FilterMap()

        this.filterMap?.dateStart = dStart
        this.filterMap?.dateEnd = dStop
        this.filtersMap = this.filterMap?.toJson()

        saveAll()
    }

}
