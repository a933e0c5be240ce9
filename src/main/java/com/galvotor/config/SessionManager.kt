/*
 * Reads the session from AccountManager on each access instead of caching it: the first account of
 * the app's type is the signed-in one, and its conference_id user data gives the current
 * conference. session is null when either is missing.
 */
package com.galvotor.config

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context

import com.galvotor.api.Session
import com.galvotor.api.dto.ConferenceDTO
import com.galvotor.db1.AppInfo

/**
 * The signed-in user is the account of type AppInfo.applicationId; sign-in, which adds it, lies
 * outside this code. Its user data holds the user's id and the current conference id.
 */
class SessionManager(context: Context, private val appInfo: AppInfo) {

    private val accountManager = AccountManager.get(context)

    val account: Account?
        get() = accountManager.getAccountsByType(appInfo.applicationId).firstOrNull()

    var conference: ConferenceDTO?
        get() = account?.let { conferenceOf(it) }
        set(value) = accountManager.setUserData(account, CONFERENCE_ID_KEY, value?.id?.toString())

    fun session(): Session? = account?.let { account -> conferenceOf(account)?.let { Session(account, conference = it) } }

    /**
     * A stored conference id that is not a number throws NumberFormatException.
     */
    private fun conferenceOf(account: Account) =
            accountManager.getUserData(account, CONFERENCE_ID_KEY)?.let { ConferenceDTO(it.toLong()) }

    companion object {
        const val USER_ID_KEY = "user_id"
        const val CONFERENCE_ID_KEY = "conference_id"
    }
}
