/*
 * Declares the Room queries and writes on the events table that EventDbService calls. Each method
 * returns an RxJava Observable or Completable, so Room does the work only when subscribed, and the
 * query Observables emit again whenever the table changes.
 */
package org.soldavio.strikecom.db.post

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Completable
import io.reactivex.Observable
import org.soldavio.strikecom.net.response.post.Event

@Dao
interface EventDao {

    /**
     * Emits the row count, not a boolean; a count of zero means the table holds no events.
     */
    @Query("SELECT COUNT(*) FROM $TABLE_NAME")
    fun isEmpty(): Observable<Int>

    @Query("DELETE FROM $TABLE_NAME")
    fun deleteAll(): Completable

    @Query("SELECT * FROM $TABLE_NAME ORDER BY dateEvent DESC")
    fun getAll(): Observable<List<Event>>

    @Query("SELECT * FROM $TABLE_NAME WHERE idServer = :id")
    fun getItem(id: String): Observable<Event>

    @Query("SELECT * FROM $TABLE_NAME WHERE conflictId= :idConflict ORDER BY dateEvent DESC")
    fun getItems(idConflict: Long): Observable<List<Event>>

    /**
     * Emits a list, so an id with no rows gives an empty list rather than no emission. The upsert
     * methods in EventDbService rely on that empty case.
     */
    @Query("SELECT * FROM $TABLE_NAME WHERE idServer= :it ORDER BY dateEvent DESC")
    fun loadItemById(it: Long): Observable<List<Event>>

    @Query("SELECT * FROM $TABLE_NAME WHERE idServer IN (:ids)")
    fun getItems(ids: List<Long>): Observable<List<Event>>

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(it: List<Event>): Completable

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(it: Event): Completable

    @Delete
    fun delete(it: Event): Completable

    @Delete
    fun delete(it: List<Event>): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(it: Event): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(it: List<Event>): Completable

    companion object {
        const val TABLE_NAME = "events"
    }
    @Query("DELETE FROM $TABLE_NAME WHERE idServer= :it")
    fun removeById(it: Long): Completable
}
