/*
 * Finds conferences by id in the conference table; findById closes its cursor and gives null when
 * no row matches.
 */
package com.galvotor.db1

import android.database.sqlite.SQLiteOpenHelper

import com.galvotor.api.dto.ConferenceDTO

data class Conference(val id: Long) {
    fun dto() = ConferenceDTO(id)
}

class ConferenceDao(private val dbHelper: SQLiteOpenHelper) {

    fun findById(id: Long): Conference? = dbHelper.readableDatabase
            .rawQuery("SELECT id FROM conference WHERE id = ?", arrayOf(id.toString()))
            .use { if (it.moveToFirst()) Conference(it.getLong(0)) else null }
}
