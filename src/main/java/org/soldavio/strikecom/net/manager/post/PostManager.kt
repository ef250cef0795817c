/*
 * Wraps the Api calls for events, news, conflicts, addresses, favorites and content in RxJava
 * chains. Each chain runs its request on the io scheduler, hands the response to the main thread
 * and passes the parsed data to whichever listener interface the BaseListener given at
 * construction implements. Every request path starts with showHideProgress and subscribes with
 * consumerError plus either complete or an empty completion handler. Dependent steps, such as
 * creating a conflict before its event or fetching news before events, use flatMap, so the second
 * request starts only after the first response passes handleError. The news and newsFavorite lists
 * hold news between page loads so they can be merged by date into event pages, and page 1 clears
 * them, so a feed is rebuilt from page 1 onward.
 */
package org.soldavio.strikecom.net.manager.post

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.soldavio.strikecom.model.ConflictTree
import org.soldavio.strikecom.model.Filter
import org.soldavio.strikecom.model.FilterMap
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.net.manager.base.BaseListener
import org.soldavio.strikecom.net.manager.base.BaseNetManager
import org.soldavio.strikecom.net.request.FavoriteRequest
import org.soldavio.strikecom.net.request.SendConflictRequest
import org.soldavio.strikecom.net.request.SendPostRequest
import org.soldavio.strikecom.net.response.address.BaseAddress
import org.soldavio.strikecom.net.response.post.Conflict
import org.soldavio.strikecom.net.response.post.Content
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.net.response.post.News
import org.soldavio.strikecom.util.Setting
import java.util.concurrent.TimeUnit

/**
 * Методы загрузки и управления событиями
 *
 */
class PostManager(api: Api, listener: BaseListener) : BaseNetManager(api, listener) {
    /**
     * Buffered news of the non-favorite merged feed, also used by getOnModeration. Items wait here
     * until an event page reaches their date, then move into that page's result and leave the
     * buffer.
     */
    private val news = mutableListOf<News>()
    /**
     * Separate buffer for the favorite feed, so paging favorites never disturbs the news pending
     * in the regular feed.
     */
    private val newsFavorite = mutableListOf<News>()

    /**
     * Address levels passed as the type argument of AddressListener.onAddress, so one listener can
     * tell which lookup answered.
     */
    companion object {
        const val COUNTRY = 0
        const val REGION = 1
        const val AREA = 2
    }

    /**
     * Нерархические связи
     */
    private fun getConflictOther(conflictId: Long?, parents: List<Conflict>, children: List<Conflict>): ConflictTree {
        // Builds the tree from the two lists fetched by the public getConflictOther. The first
        // parent's id becomes parentId, or null when there are no parents, and the child ids are
        // collected and sorted ascending: children with ids 7 and 3 give childrenIds [3, 7]. map
        // is used only for its side effect, and the mapped list is discarded.
        return ConflictTree().apply {
            this.conflictId = conflictId
            this.parentId = if (parents.isEmpty()) null else parents[0].id
            children.map {
                childrenIds.add(it.id)
            }
            childrenIds.sort()
        }
    }

    /**
     * События по показу и поиску
     */
    private fun getEvents(lang: String, conflictId: List<Long>?, published: Boolean?, start: Long?, stop: Long?, q: String?, page: Int, perPage: Int, token: String?) =
            run {
                // Passes true only for page 1, so later pages load without the progress indicator.
                listener?.showHideProgress(page == 1)
                // Several conflict ids go out as one comma-separated value, so [4, 9] becomes
                // "4,9". A null list passes null. lang is not sent, and Setting.Default.ALL is
                // passed in every call of this kind. Because subscribeOn applies to the whole
                // chain wherever it is placed, the request runs on io while the handler runs on
                // the main thread.
                api?.getEvents("application/json", token, Setting.Default.ALL, conflictId?.joinToString(separator = ","), q, published, start, stop, null, null, perPage, page)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, complete) {
                            // When handleError returns true the response is dropped and no
                            // listener callback is made; the same check guards most handlers
                            // below.
                            if (handleError(it)) return@subscribeBy
                            val response = it.body()
                            // A missing body or data yields an empty list rather than null, so the
                            // listener always receives a list.
                            val result = response?.data as? MutableList<Event> ?: arrayListOf()
                            // Without meta the requested page is reported as the last page.
                            val lastPage = response?.meta?.lastPage ?: page
                            // A ConflictsListener gets events through onLoadEvents, which keeps
                            // them apart from its onLoad for conflicts. Any other listener is
                            // tried as an EventsListener, and a listener that is neither gets
                            // nothing.
                            if (this@PostManager.listener is ConflictsListener) {
                                (this@PostManager.listener as? ConflictsListener)?.onLoadEvents(result, lastPage)
                            } else
                                (this@PostManager.listener as? EventsListener)?.onLoad(result, lastPage)
                        }
            }

    fun getNews(lang: String, id: Long, token: String?) =
            run {
                // Loads one news item by id for an ItemListener. There is no paging, so progress
                // is always shown.
                listener?.showHideProgress(true)
                api?.getNews("application/json", token, Setting.Default.ALL, id)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, complete) {
                            if (handleError(it)) return@subscribeBy
                            val response = it.body()
                            (this@PostManager.listener as? ItemListener)?.onLoad(response?.data)
                        }
            }

    fun getEvent(lang: String, id: Long, conflictId: Long?, token: String?) =
            run {
                listener?.showHideProgress(true)
                // conflictId is sent along with the event id and may be null.
                api?.getEvent("application/json", token, Setting.Default.ALL, id, conflictId)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, complete) {
                            if (handleError(it)) return@subscribeBy
                            val response = it.body()
                            (this@PostManager.listener as? ItemListener)?.onLoad(response?.data)
                        }
            }

    /**
     * Paged events of one conflict, or of all conflicts when conflictId is null, with the
     * published flag left null.
     */
    fun getEvents(lang: String, conflictId: Long?, page: Int, token: String?) =
            getEvents(lang, conflictId?.let { mutableListOf(it) }, null, null, null, null, page, PER_PAGE, token)

    /**
     * Paged search over published events only, by date range and text query, across all conflicts.
     */
    fun getEvents(lang: String, start: Long?, stop: Long?, q: String?, page: Int, token: String?) =
            getEvents(lang, null, true, start, stop, q, page, PER_PAGE, token)

    /**
     * One request for up to 100 events of a single conflict, always page 1.
     */
    fun getEvents(lang: String, conflictId: Long, token: String?) =
            getEvents(lang, mutableListOf(conflictId), null, null, null, null, 1, 100, token)

    /**
     * One request sized by the number of conflicts at 20 events per id: 3 ids ask for 60, and a
     * null list asks for 200 (10 × 20).
     */
    fun getEvents(lang: String, conflictId: List<Long>?, token: String?) =
            getEvents(lang, conflictId, null, null, null, null, 1, (conflictId?.size ?: 10) * 20, token)

    /**
     * События по иерархии
     */
    fun getConflictOther(lang: String, conflictId: Long?, token: String?) =
            run {
                // The whole chain delivers a single ConflictTree, with an empty completion handler
                // instead of complete.
                listener?.showHideProgress(true)
                // This request passes conflictId as the last argument, and its list becomes the
                // tree's children. A failed response becomes an empty list, so the zip below can
                // still emit.
                val children = api?.getConflictsOther("application/json", token, Setting.Default.ALL, 0, null, conflictId)
                        ?.map {
                            if (handleError(it))
                                arrayListOf<Conflict>()
                            else
                                (it.body()?.data ?: arrayListOf())
                        }
                // This request passes conflictId in the other position. In the zip its list is a,
                // used as parents, while the first request's list is b, used as children. The true
                // flag given to flatMap is its delayErrors argument.
                api?.getConflictsOther("application/json", token, Setting.Default.ALL, 0, conflictId, null)
                        ?.map {
                            if (handleError(it))
                                arrayListOf<Conflict>()
                            else
                                (it.body()?.data ?: arrayListOf())
                        }
                        ?.zipWith<List<Conflict>, ConflictTree>(children, BiFunction { a, b ->
                            getConflictOther(conflictId, a, b)
                        })
                        ?.flatMap({ tree ->
                            api?.getEvents("application/json", token, Setting.Default.ALL, conflictId.toString(), null, null, null, null, null, null, 100, 1)
                                    ?.map {
                                        // The conflict's first 100 events are attached to the
                                        // tree. Only the body's data is read here, and an absent
                                        // body or data gives an empty list.
                                        tree.events = it.body()?.data?.toMutableList() ?: arrayListOf()
                                        tree
                                    }
                        }, true)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, { }) { tree ->
                            (listener as? ItemListener)?.onLoad(tree)
                        }
            }


    /**
     * События по фильтру
     */
    fun getFullEvents(lang: String, published: Boolean, isFavorite: Boolean, filter: Filter?, page: Int, token: String?) =
            run {
                // Picks one of four sources. The moderation queue is used when published is false,
                // news only when filter.kind is false, and events only when it is true. In every
                // other case, including a null filter, news are merged with events.
                listener?.showHideProgress(page == 1)
                if (!published) {
                    getOnModeration(lang, page, token)
                } else if (filter != null && filter.kind == false) {
                    // News only, filtered by the filter's date range, tag and full-text query.
                    // Each page is sorted newest first before delivery.
                    api?.getNews("application/json", token, Setting.Default.ALL, published, isFavorite, filter.start, filter.end, filter.tag, filter.fulltext, null, null, PER_PAGE, page)
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribeOn(Schedulers.io())
                            ?.subscribeBy(consumerError, complete) {
                                if (handleError(it)) return@subscribeBy
                                val response = it.body()
                                val result = response?.data as? MutableList<Event> ?: arrayListOf()
                                result.sortByDescending { it.date }
                                (this@PostManager.listener as? EventsListener)?.onLoad(result, response?.meta?.lastPage
                                        ?: page)
                            }
                } else if (filter != null && filter.kind == true) {
                    // Events only, with every filter field, including location, radius, type,
                    // industries and status. The page is also sorted newest first.
                    api?.getEvents("application/json", token, Setting.Default.ALL, published, isFavorite, filter.start, filter.end, filter.lat, filter.lng, filter.radius, filter.type, filter.getIndustries(), filter.status, filter.tag, filter.fulltext, null, null, PER_PAGE, page)
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribeOn(Schedulers.io())
                            ?.subscribeBy(consumerError, complete) {
                                if (handleError(it)) return@subscribeBy
                                val response = it.body()
                                val result = response?.data as? MutableList<Event> ?: arrayListOf()
                                result.sortByDescending { it.date }
                                (this@PostManager.listener as? EventsListener)?.onLoad(result, response?.meta?.lastPage
                                        ?: page)
                            }
                } else {
                    // Page 1 starts a fresh merge by clearing only the buffer of the feed being
                    // loaded.
                    if (page == 1) if (isFavorite) newsFavorite.clear() else news.clear()
                    // This page's news is fetched and buffered first. The events page is requested
                    // only after the news response succeeds, and it is filtered by the same fields
                    // when a filter is present.
                    api?.getNews("application/json", token, Setting.Default.ALL, published, isFavorite, filter?.start, filter?.end, filter?.tag, filter?.fulltext, null, null, PER_PAGE, page)
                            ?.flatMap({
                                // A failed news response becomes an error, so the events request
                                // is skipped and consumerError receives the message.
                                if (handleError(it)) {
                                    Observable.error(Throwable(getErrorMessage(it)))
                                } else {
                                    val response = it.body()
                                    val result = response?.data as? MutableList<News> ?: arrayListOf()
                                    // News already buffered are not added again: a refresh asks for page 1
                                    // twice at once (clearData reloads, and so does the screen).
                                    if (isFavorite) {
                                        newsFavorite.addAll(result.filter { n -> newsFavorite.none { it.id == n.id } })
                                        newsFavorite.sortByDescending { it.date }
                                    } else {
                                        news.addAll(result.filter { n -> news.none { it.id == n.id } })
                                        news.sortByDescending { it.date }
                                    }
                                    // The events page uses the same filter and page number as the
                                    // news request. Its response reaches the subscriber one second
                                    // after it arrives.
                                    api.getEvents("application/json", token, Setting.Default.ALL, published, isFavorite, filter?.start, filter?.end, filter?.lat, filter?.lng, filter?.radius, filter?.type, filter?.getIndustries(), filter?.status, filter?.tag, filter?.fulltext, null, null, PER_PAGE, page).delay(1, TimeUnit.SECONDS)
                                }
                            }, true)
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribeOn(Schedulers.io())
                            ?.subscribeBy(consumerError, complete) {
                                if (handleError(it)) return@subscribeBy
                                val response = it.body()
                                val result = response?.data as? MutableList<Event> ?: arrayListOf()
                                result.sortByDescending { it.date }
                                if (result.isNotEmpty()) {
                                    // After the descending sort the last event is the oldest, and
                                    // its date is the cutoff for merging buffered news.
                                    val date = result[result.size - 1].date
                                    // Moved items are collected here and removed after the loop.
                                    // Removing them from the buffer while map iterates over it
                                    // would throw ConcurrentModificationException.
                                    val newsToRemove = arrayListOf<News>()
                                    // older news wait for the next page unless this is the last one
                                    (if (isFavorite) newsFavorite else news).map {
                                        // A buffered news item joins this page when it is at least
                                        // as new as the cutoff, or in every case when the response
                                        // is the last page. With events dated 50, 40 and 30 the
                                        // cutoff is 30, so news dated 45 goes in and news dated 20
                                        // waits for the next page.
                                        if (it.date >= date || (response?.isLast() == true))
                                            // add returns a Boolean, and apply on it runs the
                                            // block every time, so each item added to the page is
                                            // also recorded for removal.
                                            result.add(it.getEvent()).apply {
                                                newsToRemove.add(it)
                                            }
                                    }
                                    (if (isFavorite) newsFavorite else news).removeAll(newsToRemove)
                                } else
                                    (if (isFavorite) newsFavorite else news).map {
                                        // With no events on this page, every item in the buffer is
                                        // converted with getEvent and appended.
                                        result.add(it.getEvent())
                                    }
                                // The list is sorted again so the merged news sit in date order
                                // among the events.
                                result.sortByDescending { it.date }
                                (this@PostManager.listener as? EventsListener)?.onLoad(result, response?.meta?.lastPage
                                        ?: page)
                            }
                }
            }

    /**
     * События на модерации
     */
    private fun getOnModeration(lang: String, page: Int, token: String?) =
            run {
                // Shares the news buffer with the non-favorite merged feed in getFullEvents, so
                // page 1 of either clears news the other was holding.
                page.let {
                    if (it == 1) news.clear()
                }
                // News awaiting moderation come first and are buffered without duplicate ids. The
                // events awaiting moderation for the same page are then requested, and their
                // response reaches the subscriber one second after it arrives. A failed news
                // response becomes an error and skips the events request.
                api?.getNewsOnModeration("application/json", token, Setting.Default.ALL, false, PER_PAGE, page)
                        ?.flatMap({
                            if (handleError(it)) {
                                Observable.error(Throwable(getErrorMessage(it)))
                            } else {
                                val response = it.body()
                                val result = response?.data as? MutableList<News> ?: arrayListOf()
                                news.addAll(result.filter { n -> news.none { it.id == n.id } })
                                news.sortByDescending { it.date }
                                api.getEventsOnModeration("application/json", token, Setting.Default.ALL, false, PER_PAGE, page).delay(1, TimeUnit.SECONDS)
                            }
                        }, true)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, complete) {
                            if (handleError(it)) return@subscribeBy
                            val response = it.body()
                            val result = response?.data as? MutableList<Event> ?: arrayListOf()
                            result.sortByDescending { it.date }
                            // This is the same cutoff merge as in the unfiltered feed of
                            // getFullEvents, but it draws only on the news buffer. With events
                            // dated 50 and 40, moderation news dated 40 or newer join the page,
                            // and older news stay buffered unless the response is the last page.
                            if (result.isNotEmpty()) {
                                val date = result[result.size - 1].date
                                val newsToRemove = arrayListOf<News>()
                                // older news wait for the next page unless this is the last one
                                news.map {
                                    if (it.date >= date || (response?.isLast() == true))
                                        result.add(it.getEvent()).apply {
                                            newsToRemove.add(it)
                                        }
                                }
                                news.removeAll(newsToRemove)
                            } else
                                news.map {
                                    result.add(it.getEvent())
                                }
                            result.sortByDescending { it.date }
                            (this@PostManager.listener as? EventsListener)?.onLoad(result, response?.meta?.lastPage
                                    ?: page)
                        }
            }

    /**
     * Страна, регион, город
     */
    fun getRegions(name: String? = null, countryId: Long? = null, lang: String) =
            run {
                // Unlike the post requests, address lookups send lang and no token, and they
                // subscribe with an empty completion handler. name and countryId narrow the search
                // and may be null. Results arrive tagged REGION, and an absent body gives an empty
                // list.
                listener?.showHideProgress(true)
                api?.getRegions("application/json", lang, name, countryId)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, { }) {
                            if (handleError(it)) return@subscribeBy
                            val response = it.body()
                            (this@PostManager.listener as? AddressListener)?.onAddress(response?.data
                                    ?: arrayListOf(), REGION)
                        }
            }

    fun getLocality(name: String?, regionId: Long?, lang: String) =
            run {
                listener?.showHideProgress(true)
                // Localities of a region, optionally matched by name, tagged AREA.
                api?.getLocality("application/json", lang, name, regionId)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, { }) {
                            if (handleError(it)) return@subscribeBy
                            val response = it.body()
                            (this@PostManager.listener as? AddressListener)?.onAddress(response?.data
                                    ?: arrayListOf(), AREA)
                        }
            }

    fun getCountries(name: String?, lang: String) =
            run {
                listener?.showHideProgress(true)
                // Countries optionally matched by name, tagged COUNTRY.
                api?.getCountries("application/json", lang, name)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, { }) {
                            if (handleError(it)) return@subscribeBy
                            val response = it.body()
                            (this@PostManager.listener as? AddressListener)?.onAddress(response?.data
                                    ?: arrayListOf(), COUNTRY)
                        }
            }

    fun getEventFull(lang: String, id: Long, conflictId: Long?, token: String?) =
            run {
                listener?.showHideProgress(true)
                // These are the same two hierarchy requests as in getConflictOther. This one, with
                // conflictId last, supplies the children, and a failed response gives an empty
                // list.
                val childConflicts = api?.getConflictsOther("application/json", token, Setting.Default.ALL, 0, null, conflictId)
                        ?.map {
                            if (handleError(it))
                                arrayListOf()
                            else
                                (it.body()?.data ?: arrayListOf())
                        }
                // This one supplies the parents. The zip packs both lists into a fresh Conflict
                // that serves only as a holder for them.
                val hierarchy = api?.getConflictsOther("application/json", token, Setting.Default.ALL, 0, conflictId, null)
                        ?.map {
                            if (handleError(it))
                                arrayListOf()
                            else
                                (it.body()?.data ?: arrayListOf())
                        }
                        ?.zipWith<List<Conflict>, Conflict>(childConflicts, BiFunction { a, b ->
                            Conflict().apply {
                                parents = a.toMutableList()
                                children = b.toMutableList()
                            }
                        })
                // The conflict's first 100 events, later attached to the event as its posts. A
                // failed response gives an empty list.
                val conflictEvents = api?.getEvents("application/json", token, Setting.Default.ALL, conflictId.toString(), null, null, null, null, null, null, 100, 1)
                        ?.map {
                            if (handleError(it))
                                arrayListOf<Event>()
                            else
                                (it.body()?.data ?: arrayListOf())
                        }
                // The zip waits for both the event and its conflict's first 100 events. A failed
                // event response throws, which ends the chain in consumerError. An event with
                // no body becomes an empty Event(), so the zip can still emit.
                val eventWithPosts = api?.getEvent("application/json", token, Setting.Default.ALL, id, conflictId)
                        ?.zipWith(conflictEvents, BiFunction { a, b ->
                            if (handleError(a)) throw Throwable(getErrorMessage(a))
                            val event = a.body()?.data
                            (b as MutableList<Event>).sortByDescending { it.dateEvent }
                            // The posts are first sorted in place by dateEvent, newest first. They
                            // are set only when the event itself was present in the body.
                            event?.posts = b
                            event ?: Event()
                        })
                // Without a conflictId the hierarchy is not part of the chain, and nothing
                // subscribes to it. Otherwise its parents and children are copied onto the event's
                // own conflict when that conflict is not null.
                val fullEvent = if (conflictId == null) eventWithPosts else eventWithPosts?.zipWith(hierarchy, BiFunction { a, b ->
                    a.conflict?.parents = b.parents
                    a.conflict?.children = b.children
                    a
                })
                // An event whose id is 0 is not passed to the listener.
                fullEvent?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, { }) { event ->
                            if (event.id == 0L) return@subscribeBy
                            (listener as? ItemListener)?.onLoad(event)
                        }
            }

    fun sendEvent(lang: String, id: Long?, request: SendPostRequest, token: String?) =
            run {
                // run yields the create or update Observable, so both branches share the single
                // subscription chained after it.
                listener?.showHideProgress(true)
                // A null id creates the event, and any other id updates the event with that id.
                if (id == null)
                    api?.sendEvent("application/json", token, lang, request)
                else
                    api?.updateEvent("application/json", token, lang, id, request)
            }?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribeBy(consumerError, complete) {
                        if (handleError(it)) return@subscribeBy
                        val response = it.body()
                        (listener as? SendPostsListener)?.onSend(response?.data)
                    }

    fun updateEvent(lang: String, id: Long, request: SendPostRequest, token: String?) =
            run {
                listener?.showHideProgress(true)
                // Filled from the create response inside flatMap and read by the final handler,
                // which runs only after the removal response arrives.
                var post: Event? = null
                // Replaces event id by creating a new event from request and then deleting the old
                // one. If creation fails, the removal is never sent and the old event stays.
                api?.sendEvent("application/json", token, lang, request)
                        ?.flatMap({
                            if (handleError(it)) {
                                Observable.error(Throwable(getErrorMessage(it)))
                            } else {
                                val response = it.body()
                                post = response?.data
                                api.removeEvent("application/json", token, lang, id).delay(1, TimeUnit.SECONDS)
                            }
                        }, true)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, complete) {
                            if (handleError(it)) return@subscribeBy
                            (listener as? SendPostsListener)?.onSend(post)
                        }
            }

    fun updateEventChangeConflict(lang: String, reqPost: SendPostRequest, delIdConflict: Long?, token: String?) =
            run {
                listener?.showHideProgress(true)
                // Holds the created event for onSend. The conflict delIdConflict is deleted only
                // after the event was created successfully.
                var post: Event? = null
                api?.sendEvent("application/json", token, lang, reqPost)
                        ?.flatMap({
                            if (handleError(it)) {
                                Observable.error(Throwable(getErrorMessage(it)))
                            } else {
                                val response = it.body()
                                post = response?.data
                                api.removeConflict("application/json", token, lang, delIdConflict).delay(1, TimeUnit.SECONDS)
                            }
                        }, true)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, complete) {
                            if (handleError(it)) return@subscribeBy
                            (listener as? SendPostsListener)?.onSend(post)
                        }
            }

    /**
     * Создание кофликта из поста
     */
    fun sendPost(lang: String, id: Long?, reqPost: SendPostRequest, idConflict: Long?, reqConflict: SendConflictRequest, token: String?) =
            run {
                listener?.showHideProgress(true)
                // The conflict is created when idConflict is null or 0 and updated otherwise. The
                // event is then created or updated depending on id.
                var conflict: Conflict? = null
                (if (idConflict == null || idConflict == 0L)
                    api?.sendConflict("application/json", token, lang, reqConflict)
                else
                    api?.updateConflict("application/json", token, lang, idConflict, reqConflict))
                        ?.flatMap({
                            if (handleError(it)) {
                                Observable.error(Throwable(getErrorMessage(it)))
                            } else {
                                val response = it.body()
                                conflict = response?.data
                                // The returned conflict id is written into the caller's reqPost,
                                // which is changed by this call. If the response has no data, the
                                // event request carries a null conflictId.
                                reqPost.conflictId = conflict?.id
                                (if (id == null)
                                    api?.sendEvent("application/json", token, lang, reqPost)
                                else
                                    api?.updateEvent("application/json", token, lang, id, reqPost))?.delay(1, TimeUnit.SECONDS)
                            }
                        }, true)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, complete) {
                            // CODE_ERROR_ACTION is checked before handleError, so that status
                            // reaches onErrorUpdate rather than the handleError path.
                            when (it.code()) {
                                CODE_ERROR_ACTION -> run {
                                    (listener as? SendPostsListener)?.onErrorUpdate()
                                }
                                else -> {
                                    if (handleError(it)) return@subscribeBy
                                    val response = it.body()
                                    (listener as? SendPostsListener)?.onSend(response?.data)
                                }
                            }
                        }
            }

    fun sendEvent(lang: String, id: Long?, reqPost: SendPostRequest, reqConflict: SendConflictRequest, token: String?) =
            run {
                listener?.showHideProgress(true)
                var conflict: Conflict? = null
                // Unlike sendPost, this method always creates a new conflict. It then creates or
                // updates the event linked to that conflict.
                api?.sendConflict("application/json", token, lang, reqConflict)
                        ?.flatMap({
                            if (handleError(it)) {
                                Observable.error(Throwable(getErrorMessage(it)))
                            } else {
                                val response = it.body()
                                conflict = response?.data
                                // The caller's reqPost is changed here as well.
                                reqPost.conflictId = conflict?.id
                                if (id == null)
                                    api.sendEvent("application/json", token, lang, reqPost).delay(1, TimeUnit.SECONDS)
                                else
                                    api.updateEvent("application/json", token, lang, id, reqPost).delay(1, TimeUnit.SECONDS)
                            }
                        }, true)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, complete) {
                            if (handleError(it)) return@subscribeBy
                            val response = it.body()
                            (listener as? SendPostsListener)?.onSend(response?.data)
                        }
            }

    fun sendNews(lang: String, id: Long?, request: SendPostRequest, token: String?) =
            run {
                listener?.showHideProgress(true)
                // News counterpart of the first sendEvent: a null id creates the news item, and
                // any other id updates it.
                if (id == null)
                    api?.sendNews("application/json", token, lang, request)
                else
                    api?.updateNews("application/json", token, lang, id, request)
            }?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribeBy(consumerError, complete) {
                        if (handleError(it)) return@subscribeBy
                        val response = it.body()
                        (listener as? SendPostsListener)?.onSend(response?.data)
                    }

    fun addFavorite(lang: String, request: FavoriteRequest, type: Boolean, token: String?) =
            run {
                listener?.showHideProgress(true)
                // type picks the path segment, events for true and news for false. On success the
                // same request object is echoed to AddFavoriteListener.
                api?.addFavorite("application/json", token, lang, if (type) "events" else "news", request.serverId, request)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, complete) {
                            if (handleError(it)) return@subscribeBy
                            (listener as? AddFavoriteListener)?.addToFavorite(request)
                        }
            }

    fun moderatePost(lang: String, item: Event, token: String?) =
            run {
                // isStrike picks the events or news endpoint. Either way the item is updated with
                // SendPostRequest(true).
                listener?.showHideProgress(true)
                (if (item.isStrike)
                    api?.updateEvent("application/json", token, lang, item.id, SendPostRequest(true))
                else
                    api?.updateNews("application/json", token, lang, item.id, SendPostRequest(true)))
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, complete) {
                            if (handleError(it)) return@subscribeBy
                            // mode changes only after the server accepts the update, so a failure
                            // leaves the item unchanged.
                            item.mode = true
                            (listener as? ModeratePostsListener)?.onModerate(item)
                        }
            }

    fun disableOrRemovePost(lang: String, item: Event, haveToRemove: Boolean, token: String?) =
            run {
                // There are four cases: isStrike picks events or news, and haveToRemove picks
                // deletion over an update with SendPostRequest(false).
                listener?.showHideProgress(true)
                (if (item.isStrike) {
                    if (haveToRemove)
                        api?.removeEvent("application/json", token, lang, item.id)
                    else
                        api?.updateEvent("application/json", token, lang, item.id, SendPostRequest(false))

                } else {
                    if (haveToRemove)
                        api?.removeNews("application/json", token, lang, item.id)
                    else
                        api?.updateNews("application/json", token, lang, item.id, SendPostRequest(false))
                })?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, complete) {
                            when (it.code()) {
                                CODE_ERROR_ACTION -> run {
                                    (listener as? RemoveDisablePostsListener)?.onErrorUpdate()
                                }
                                else -> {
                                    if (handleError(it)) return@subscribeBy
                                    // mode becomes false after both deletion and disabling. The
                                    // listener learns which one happened from haveToRemove.
                                    item.mode = false
                                    (listener as? RemoveDisablePostsListener)?.onRemoveDisable(item, haveToRemove)
                                }
                            }
                        }
            }

    fun removeConflict(lang: String, serverId: Long?, token: String?) =
            run {
                listener?.showHideProgress(true)
                // Subscribes with an empty completion handler instead of complete, as the address
                // and hierarchy calls do.
                api?.removeConflict("application/json", token, lang, serverId)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, { }) {
                            if (handleError(it)) return@subscribeBy
                            (listener as? RemoveListener)?.onRemovedConflict()
                        }
            }

    /**
     * Кофликты
     */
    fun getConflicts(lang: String, filter: FilterMap?, token: String?) =
            run {
                listener?.showHideProgress(true)
                // Conflicts filtered by the map filter's result, reason, location, radius and date
                // range. Every one of these is null when there is no filter.
                api?.getConflicts("application/json", token, Setting.Default.ALL, 0, filter?.result, filter?.reason, filter?.lat, filter?.lng, filter?.radius, filter?.start, filter?.end)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, complete) {
                            if (handleError(it)) return@subscribeBy
                            // lastPage falls back to 1 rather than to a requested page, because
                            // this request takes no page argument.
                            val response = it.body()
                            (this@PostManager.listener as? ConflictsListener)?.onLoad(response?.data
                                    ?: arrayListOf(), response?.meta?.lastPage ?: 1)
                        }
            }

    /**
     * Контент
     */
    fun getContent(lang: String, type: Boolean, id: Long, token: String?) =
            run {
                listener?.showHideProgress(true)
                // type picks events or news content for the given id, as in addFavorite.
                api?.getContent("application/json", token, Setting.Default.ALL, if (type) "events" else "news", id)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribeOn(Schedulers.io())
                        ?.subscribeBy(consumerError, complete) {
                            if (handleError(it)) return@subscribeBy
                            val response = it.body()
                            (listener as? ContentListener)?.onLoad(response?.data)
                        }
            }

    /**
     * Интерфейсы методов
     */
    interface AddressListener : BaseListener {
        /**
         * type is one of COUNTRY, REGION or AREA, set by whichever lookup answered.
         */
        fun onAddress(result: List<BaseAddress>, type: Int)
    }

    interface ItemListener : BaseListener {
        /**
         * Receives single items from getEvent, getNews and getEventFull. getEventFull skips the
         * call when the event's id is 0.
         */
        fun onLoad(result: Event?)
        /**
         * Receives the tree built by getConflictOther. Kotlin picks between the two overloads by
         * the argument's static type.
         */
        fun onLoad(item: ConflictTree)
    }

    interface EventsListener : BaseListener {
        /**
         * page carries the server's last page number, or the requested page when the response has
         * no meta.
         */
        fun onLoad(result: List<Event>, page: Int)
    }

    interface ContentListener : BaseListener {
        fun onLoad(result: Content?)
    }

    interface ConflictsListener : BaseListener {
        /**
         * page is the last page from meta, or 1 when meta is absent.
         */
        fun onLoad(result: List<Conflict>, page: Int)
        /**
         * Used instead of EventsListener.onLoad whenever the listener is a ConflictsListener.
         */
        fun onLoadEvents(result: List<Event>, page: Int)
    }

    interface AddFavoriteListener : BaseListener {
        fun addToFavorite(request: FavoriteRequest)
    }

    interface SendPostsListener : BaseListener {
        /**
         * Gets the created or updated item, which is null when the response body has no data.
         */
        fun onSend(post: Event?)

        /**
         * Called by sendPost when the response code equals CODE_ERROR_ACTION.
         */
        fun onErrorUpdate()
    }

    interface ModeratePostsListener : BaseListener {
        /**
         * Receives the item with mode already set to true.
         */
        fun onModerate(value: Event?)
    }

    interface RemoveDisablePostsListener : BaseListener {
        /**
         * removeDisable carries haveToRemove: true after deletion, false after disabling. value
         * already has mode set to false.
         */
        fun onRemoveDisable(value: Event?, removeDisable: Boolean?)

        /**
         * Called by disableOrRemovePost when the response code equals CODE_ERROR_ACTION.
         */
        fun onErrorUpdate()
    }

    interface RemoveListener : BaseListener {
        /**
         * Called only after removeConflict's response passes handleError.
         */
        fun onRemovedConflict()
    }
}
