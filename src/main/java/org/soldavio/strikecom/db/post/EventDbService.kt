/*
 * Wraps EventDao so callers get results through optional callbacks instead of Rx types, and leaves
 * subscribing to the run and runCompletable helpers of DaoService. Every write first copies id
 * into idServer, the field the DAO's lookups and deletes filter on. Completable writes report
 * success as true and any error as false. The upCountByUuid and upViewByUuid methods read the rows
 * for one idServer, then either insert the new item or copy one counter onto the stored rows and
 * update them.
 */
package org.soldavio.strikecom.db.post

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.soldavio.strikecom.db.base.DaoService
import org.soldavio.strikecom.net.response.post.Event

class EventDbService(private val dao: EventDao) : DaoService() {

    /**
     * Unlike loadItemsByIds and readAll, no take(1) is applied here.
     */
    fun loadItemById(id: Long, consumer: Consumer<List<Event>>? = null) {
        dao.loadItemById(id).run(consumer)

    }
    // One read only (take(1)): Room's query Observables emit again on every change of the table,
    // and the feed appends what they give.
    fun loadItemsByIds(ids: List<Long>, consumer: Consumer<List<Event>>? = null) {
        dao.getItems(ids).take(1).run(consumer)
    }

    fun reSaveById(id: Long, item: Event, consumer: Consumer<Boolean>? = null) {
        // Copied before the update so the stored row keeps idServer equal to id.
        item.idServer = item.id
        dao.update(item)
                .runCompletable({
                    consumer?.accept(true)
                }, {
                    consumer?.accept(false)
                })
    }

    fun readAll(consumer: Consumer<List<Event>>? = null) {
        dao.getAll().take(1).run(consumer)
    }

    fun readConflictEventsAll(conflictId: Long, consumer: Consumer<List<Event>>? = null) {
        dao.getItems(conflictId).run(consumer)
    }

    fun removeAll(consumer: Consumer<Boolean>? = null) {
        dao.deleteAll().runCompletable({
            consumer?.accept(true)
        }, {
            consumer?.accept(false)
        })
    }

    fun removeById(id: Long, consumer: Consumer<Boolean>? = null) {
        dao.removeById(id).runCompletable({
            consumer?.accept(true)
        }, {
            consumer?.accept(false)
        })
    }

    /**
     * In the Action overload, completion goes to run unchanged; the Consumer overload below turns
     * the outcome into true or false.
     */
    fun save(list: List<Event>, action: Action? = null) {
        list.forEach { it.idServer = it.id }
        dao.insert(list).run(action)
    }

    fun save(list: List<Event>, consumer: Consumer<Boolean>? = null) {
        list.forEach { it.idServer = it.id }
        dao.insert(list)
                .runCompletable({
                    consumer?.accept(true)
                }, {
                    consumer?.accept(false)
                })
    }

    fun save(item: Event, action: Action? = null) {
        item.idServer = item.id
        dao.insert(item).run(action)
    }

    fun save(item: Event, consumer: Consumer<Boolean>? = null) {
        item.idServer = item.id
        dao.insert(item)
                .runCompletable({
                    consumer?.accept(true)
                }, {
                    consumer?.accept(false)
                })
    }

    fun upCountByUuid(id: Long, item: Event, consumer: Consumer<Boolean>? = null) {
        dao.loadItemById(id).run(object : Consumer<List<Event>> {
            override fun accept(stored: List<Event>) {
                // With no stored row for this idServer, save inserts the whole incoming item and
                // sets its idServer.
                if (stored.isEmpty()) {
                    save(item, consumer)
                    return
                }
                // For example, two stored rows with idServer 5 and an item.count of 7 both end up
                // with count 7, and their other fields stay unchanged before the update.
                stored.forEach {
                    it.count = item.count
                }
                updateItems(stored, consumer)
            }
        })
    }

    fun upViewByUuid(id: Long, item: Event, consumer: Consumer<Boolean>? = null) {
        item.idServer = item.id
        dao.loadItemById(id).run(object : Consumer<List<Event>> {
            override fun accept(stored: List<Event>) {
                if (stored.isEmpty()) {
                    save(item, consumer)
                    return
                }
                // Only countView is taken from the incoming item; every other stored field is
                // kept.
                stored.forEach {
                    it.countView = item.countView
                }
                updateItems(stored, consumer)
            }
        })
    }

    fun updateItems(items: List<Event>, consumer: Consumer<Boolean>? = null) {
        items.forEach {
            // Update matches rows by primary key, so idServer is refreshed from id on each item to
            // keep the written rows findable by the idServer queries.
            it.idServer = it.id
        }
        dao.update(items)
                .runCompletable({
                    consumer?.accept(true)
                }, {
                    consumer?.accept(false)
                })
    }
}
