/*
 * Stand-in for SQLCipher's SQLiteDatabase, whose native library has no JVM build. It hands each
 * called member on to Android's own SQLite and CANNOT ENCRYPT: the password is not used.
 */
package net.sqlcipher.database

import android.content.Context
import android.database.Cursor
import java.io.File

class SQLiteDatabase private constructor(private val db: android.database.sqlite.SQLiteDatabase) {
  fun execSQL(sql: String) = db.execSQL(sql)

  fun execSQL(sql: String, args: Array<out Any?>) = db.execSQL(sql, args)

  fun rawQuery(sql: String, args: Array<out String>): Cursor = db.rawQuery(sql, args)

  fun beginTransaction() = db.beginTransaction()

  fun setTransactionSuccessful() = db.setTransactionSuccessful()

  fun endTransaction() = db.endTransaction()

  companion object {
    /** SQLCipher loads its native library here; Android's SQLite needs nothing. */
    fun loadLibs(context: Context) {}

    // Any password opens an existing file, whereas SQLCipher rejects a wrong key.
    fun openOrCreateDatabase(file: File, password: String, factory: android.database.sqlite.SQLiteDatabase.CursorFactory?): SQLiteDatabase =
      SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory))
  }
}
