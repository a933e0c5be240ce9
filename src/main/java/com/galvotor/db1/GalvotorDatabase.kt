/*
 * Each account name gets its own SQLite file, galvotor_<name>.db, which onCreate fills with the
 * conference and meeting tables on first open.
 */
package com.galvotor.db1

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The signed-in account's own database. */
class GalvotorDatabase(context: Context, accountName: String, version: Int) :
        SQLiteOpenHelper(context, "galvotor_$accountName.db", null, version) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE conference (id INTEGER PRIMARY KEY)")
        // cancelled defaults to 0, so a meeting inserted with only its id is not cancelled.
        db.execSQL("CREATE TABLE meeting (id INTEGER PRIMARY KEY, cancelled INTEGER NOT NULL DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun conferenceDao() = ConferenceDao(this)
}
