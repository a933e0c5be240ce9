/*
 * Builds a new MainActivity intent on each call, its screen extra naming the page to show; meeting
 * and user pages add the id extra, link pages url and title.
 */
package com.galvotor.util

import android.content.Context
import android.content.Intent

import com.galvotor.activities.MainActivity

/** Intents for MainActivity that name the screen to open. */
class Router(private val context: Context) {

    val homeIntent get() = screen("home")
    val meetingsIntent get() = screen("meetings")
    val inboxIntent get() = screen("inbox")
    val myContactsIntent get() = screen("my_contacts")

    fun getMeetingIntent(meetingId: Long) = screen("meeting").putExtra(ID, meetingId)

    fun getUserIntent(userId: Long) = screen("user").putExtra(ID, userId)

    /**
     * A null url or title is still put, so the extra exists with a null value.
     */
    fun getLinkIntent(url: String?, title: String?) = screen("link").putExtra(URL, url).putExtra(TITLE, title)

    private fun screen(name: String) = Intent(context, MainActivity::class.java).putExtra(SCREEN, name)

    companion object {
        const val SCREEN = "screen"
        const val ID = "id"
        const val URL = "url"
        const val TITLE = "title"
    }
}
