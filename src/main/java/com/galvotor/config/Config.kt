/*
 * Gives a view of one account's settings: it takes the account from the given session or else from
 * SessionManager, reads and writes that account's AccountManager user data, and switches its
 * automatic sync for the provider AUTHORITY. The context's application must be
 * GalvotorApplication, or the cast throws. The account is fixed when the Config is built, while
 * userId, isAuthorized and dbHelper are read again on each access.
 */
package com.galvotor.config

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context

import com.galvotor.api.Session
import com.galvotor.application.GalvotorApplication

class Config(context: Context, session: Session? = null) {

    private val appComponent = (context.applicationContext as GalvotorApplication).appComponent
    private val accountManager = AccountManager.get(context)

    val sessionManager = appComponent.sessionManager
    val appConfig = appComponent.appConfig
    /**
     * Chosen once, so a sign-in or sign-out after construction needs a new Config.
     */
    val account: Account? = session?.account ?: sessionManager.account

    /**
     * A stored user id that is not a number throws NumberFormatException.
     */
    val userId: Long?
        get() = getUserData(SessionManager.USER_ID_KEY)?.toLong()

    /** Without a user id, including when nobody is signed in. */
    val isAnonymousUser: Boolean
        get() = userId == null

    val isAuthorized: Boolean
        get() = account?.let { accountManager.peekAuthToken(it, it.type) } != null

    /**
     * Throws NullPointerException when there is no account.
     */
    val dbHelper
        get() = appComponent.databaseModule.provideGalvotorDatabase(account!!)

    /** True until the sync adapter records a finished sync of the conference. */
    fun isFirstSyncRequired(conferenceId: Long) = getUserData(lastSyncKey(conferenceId)) == null

    private fun getUserData(key: String) = account?.let { accountManager.getUserData(it, key) }

    fun setUserData(key: String, value: String?) = accountManager.setUserData(account, key, value)

    fun setupSync() {
        ContentResolver.setIsSyncable(account, AUTHORITY, 1)
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true)
    }

    fun disableSync() = ContentResolver.setSyncAutomatically(account, AUTHORITY, false)

    fun setFCMRegistrationId(token: String) = setUserData(FCM_REGISTRATION_ID_KEY, token)

    companion object {
        const val AUTHORITY = "com.fortune.globalforum.contentproviders.ConferenceProvider"
        const val FCM_REGISTRATION_ID_KEY = "fcm_registration_id"

        fun lastSyncKey(conferenceId: Long) = "last_sync_$conferenceId"
    }
}
