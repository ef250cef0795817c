package org.soldavio.strikecom.db.fields

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.soldavio.strikecom.db.base.DaoService
import org.soldavio.strikecom.net.response.field.FieldItem

class FieldDbService
constructor(private val dao: FieldDao) : DaoService() {

    fun isEmpty(consumer: Consumer<Boolean>) {
        run(dao.isEmpty(), Consumer { integer -> consumer.accept(integer == 0) })
    }

    // Groups all fields as type, then id, then item. For example, rows (1,"a"), (2,"a") and
    // (3,"b") give {"a":{1,2}, "b":{3}}. Items with a null type are dropped. A repeated id within
    // one type keeps the last item.
    fun loadAllTypes(skipEmpty: Boolean = false, consumer: Consumer<Map<String, HashMap<Long, FieldItem>>>?=null) {
        // One read only (take(1)): Room's query Observables emit again on every change of the table, and a reload of the
        // lists (deleteAll, then insert) would hand the screens an empty map, then reload them again. skipEmpty waits
        // for the first read that holds lists, past another reload's deleteAll.
        var disposable = dao.getAll().filter { !skipEmpty || it.isNotEmpty() }.take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map { list: List<FieldItem> ->
                    val result: MutableMap<String, HashMap<Long, FieldItem>> = HashMap()
                    list.forEach(){ fItem: FieldItem ->
                        if(fItem.type !=null && !result.containsKey(fItem.type)){
                            result[fItem.type!!] = HashMap<Long, FieldItem>()
                        }
                        if (fItem.type!=null) {
                            (result[fItem.type] as HashMap<Long, FieldItem>)[fItem.id] = fItem
                        }
                    }
                    result
                }
                .subscribe { consumer?.accept(it) }
        addSubscription(disposable)
    }

    fun loadListByType(type: String, consumer: Consumer<List<FieldItem>>?=null) {
        run(dao.getItemsByType(type),consumer)
    }

    fun reSave(list: MutableList<FieldItem>, action: Action? = null) {
        // The insert runs after deleteAll whether the delete completes or fails, so the list is
        // written either way.
        runCompletable(
                dao.deleteAll(),
                Action { run(dao.insert(list),action)},
                Consumer { run(dao.insert(list),action)}
        )
    }

    fun save(list: List<FieldItem>, action: Action? = null) {
        run(dao.insert(list), action)
    }
}
