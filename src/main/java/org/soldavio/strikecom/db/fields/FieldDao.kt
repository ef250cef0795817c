/*
 * Declares the Room queries on the fields table in the same shape as the comment DAO. Writes are
 * Completables, and reads are Observables that Room emits again on each change of the table.
 */
package org.soldavio.strikecom.db.fields

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Completable
import io.reactivex.Observable
import org.soldavio.strikecom.net.response.field.FieldItem

@Dao
interface FieldDao {

    companion object {const val TABLE_NAME = "fields" }

    @Query("DELETE FROM $TABLE_NAME")
    fun deleteAll(): Completable

    /**
     * Returns only the items of one type, sorted by name; an unknown type emits an empty list.
     */
    @Query("SELECT * FROM $TABLE_NAME WHERE type= :type ORDER BY name ASC") // OBSERVER
    fun getItemsByType(type: String): Observable<List<FieldItem>>

    /**
     * REPLACE overwrites a stored item with the same primary key, so saving the same items again
     * does not fail on duplicates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(it: FieldItem): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(it: List<FieldItem>): Completable

    @Update
    fun update(it: List<FieldItem>): Completable

    @Update
    fun update(it: FieldItem): Completable

    @Delete
    fun delete(it: FieldItem): Completable

    @Delete
    fun delete(it: List<FieldItem>): Completable

    @Query("SELECT COUNT(*) FROM fields")
    fun isEmpty(): Observable<Int>

    /**
     * Sorted by type, so the items of one type arrive next to each other.
     */
    @Query("SELECT * FROM fields ORDER BY type ASC") // OBSERVER
    fun getAll(): Observable<List<FieldItem>>

    @Query("SELECT * FROM fields WHERE id = :id") // OBSERVER
    fun getItem(id: String): Observable<FieldItem>

}
