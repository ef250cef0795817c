/*
 * Declares the Room queries on the comments table. Writes return Completables that run when
 * subscribed. Reads return Observables that Room emits again whenever the table changes, newest
 * date first where a query orders them.
 */
package org.soldavio.strikecom.db.comment

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Completable
import io.reactivex.Observable
import org.soldavio.strikecom.net.response.comment.Comment

@Dao
interface CommentDao {

    /**
     * Table name shared by the queries above the last three. Those three spell out comments
     * literally, so a rename must change both.
     */
    companion object {const val TABLE_NAME = "comments" }

    @Query("DELETE FROM $TABLE_NAME")
    fun deleteAll(): Completable

    @Query("DELETE FROM $TABLE_NAME WHERE idPost= :it")
    fun removeAllByPost(it: Long): Completable

    @Query("DELETE FROM $TABLE_NAME WHERE id= :it")
    fun removeById(it: Long): Completable

    /**
     * Filters on id yet returns a list; when no comment has that id, it emits an empty list.
     */
    @Query("SELECT * FROM $TABLE_NAME WHERE id= :it ORDER BY date DESC") // OBSERVER
    fun loadItemById(it: Long): Observable<List<Comment>>

    @Query("SELECT * FROM $TABLE_NAME WHERE idPost= :it ORDER BY date DESC") // OBSERVER
    fun loadItemsByPost(it: Long): Observable<List<Comment>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(it: Comment): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(it: List<Comment>): Completable

    @Update
    fun update(it: List<Comment>): Completable

    @Update
    fun update(it: Comment): Completable

    @Delete
    fun delete(it: Comment): Completable

    @Delete
    fun delete(it: List<Comment>): Completable


    /**
     * Emits the row count, not a boolean: zero means the table is empty, and three stored comments
     * emit 3.
     */
    @Query("SELECT COUNT(*) FROM comments")
    fun isEmpty(): Observable<Int>

    @Query("SELECT * FROM comments ORDER BY date DESC") // OBSERVER
    fun getAll(): Observable<List<Comment>>

    @Query("SELECT * FROM comments WHERE id = :id") // OBSERVER
    fun getItem(id: String): Observable<Comment>

}
