/*
 * cancel sets a meeting's cancelled flag, keeping the row, and changes nothing for an unknown id;
 * exists counts the rows with that id.
 */
package com.galvotor.db.models

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteOpenHelper

object Meeting {

    fun cancel(dbHelper: SQLiteOpenHelper, id: Long) = dbHelper.writableDatabase
            .execSQL("UPDATE meeting SET cancelled = 1 WHERE id = ?", arrayOf(id))

    fun exists(dbHelper: SQLiteOpenHelper, id: Long) = DatabaseUtils.queryNumEntries(
            dbHelper.readableDatabase, "meeting", "id = ?", arrayOf(id.toString())) > 0
}
