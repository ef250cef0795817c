/*
 * Defines the app's Room database over three entity tables (field items, events and comments),
 * with type converters that store their nested objects, lists, doubles and booleans as text
 * columns. Callers get the one shared instance through getInstance and reach each table through
 * its DAO accessor.
 */
package org.soldavio.strikecom.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import org.soldavio.strikecom.db.base.BooleanToStringConvert
import org.soldavio.strikecom.db.base.ConflictToStringConvert
import org.soldavio.strikecom.db.base.DoubleToStringConvert
import org.soldavio.strikecom.db.base.ListComplainToStringConvert
import org.soldavio.strikecom.db.base.ListStringToStringConvert
import org.soldavio.strikecom.db.base.ListVideoToStringConvert
import org.soldavio.strikecom.db.base.LocalityToStringConvert
import org.soldavio.strikecom.db.base.OwnerToStringConvert
import org.soldavio.strikecom.db.base.UserToStringConvert
import org.soldavio.strikecom.db.comment.CommentDao
import org.soldavio.strikecom.db.fields.FieldDao
import org.soldavio.strikecom.db.post.EventDao
import org.soldavio.strikecom.net.response.comment.Comment
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.net.response.post.Event

/**
 * Raising the version without a migration makes the builder's destructive fallback drop and
 * recreate every table, so cached rows are lost on upgrade.
 */
@Database(entities = [FieldItem::class, Event::class, Comment::class], version = 5)
@TypeConverters(ListStringToStringConvert::class, UserToStringConvert::class, ListVideoToStringConvert::class, LocalityToStringConvert::class, ConflictToStringConvert::class,
   OwnerToStringConvert::class, DoubleToStringConvert::class, BooleanToStringConvert::class, ListComplainToStringConvert::class)
abstract class Db : RoomDatabase() {

   abstract fun fieldDao(): FieldDao
   abstract fun eventDao(): EventDao
   abstract fun commentDao(): CommentDao



   companion object {

      /**
       * Volatile so that a write made inside the lock is seen by threads taking the unlocked fast
       * path.
       */
      @Volatile
      private var INSTANCE: Db? = null

      fun getInstance(context: Context): Db {
         val tempInstance = INSTANCE
         if (tempInstance != null) {
            return tempInstance
         }
         // Checked again under the lock because two threads can both see null above; only the
         // first one creates the database.
         synchronized(this) {
            var instance = INSTANCE
            if (instance == null) {
               instance = createDatabase(context)
               INSTANCE = instance
            }
            return instance
         }
      }

      private fun createDatabase(context: Context): Db {
         // A package name p gives the file name p_v2.database.
         val dbName = "${context.packageName}_v2.database"
         val instance = Room.databaseBuilder(context.applicationContext, Db::class.java, dbName).fallbackToDestructiveMigration().build()
         return instance
      }

   }
}
