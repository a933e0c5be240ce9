/*
 * Drives GalvotorFirebaseMessagingService under Robolectric with pushes and new tokens, then
 * checks sync requests, notifications and the intents they open, database rows, account user data
 * and the requests a MockWebServer receives. signIn must run before each test, because Config
 * finds the account through SessionManager and the database belongs to that account.
 */
package com.galvotor.services

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Intent
import android.database.DatabaseUtils
import android.os.Bundle

import com.galvotor.R
import com.galvotor.activities.MainActivity
import com.galvotor.api.dto.ConferenceDTO
import com.galvotor.application.GalvotorApplication
import com.galvotor.config.Config
import com.galvotor.config.SessionManager
import com.galvotor.syncadapters.BaseSyncAdapter
import com.galvotor.util.Router
import com.google.firebase.messaging.RemoteMessage

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** Signed in as user 7 in conference 5, which is stored and synced, with meeting -42. */
@RunWith(RobolectricTestRunner::class)
class GalvotorFirebaseMessagingServiceTest {

    private val app = RuntimeEnvironment.getApplication() as GalvotorApplication
    private val accountManager = AccountManager.get(app)
    /**
     * The type must equal the app's applicationId, or SessionManager finds no account and every
     * Config lacks one.
     */
    private val account = Account("ann@events.example", "com.example.eventapp")
    private val service = Robolectric.setupService(GalvotorFirebaseMessagingService::class.java)

    @Before
    fun signIn() {
        accountManager.addAccountExplicitly(account, null, null)
        accountManager.setUserData(account, SessionManager.USER_ID_KEY, "7")
        accountManager.setAuthToken(account, account.type, "auth")
        // The setter writes the account's user data, so the account must already be added.
        app.appComponent.sessionManager.conference = ConferenceDTO(5)
        store("conference", 5)
        store("meeting", -42)
        // Marks conference 5 as synced, so its first sync is not required; conference 6, stored
        // later in some tests, lacks this mark.
        accountManager.setUserData(account, Config.lastSyncKey(5), "1")
    }

    /**
     * Only id is inserted; other columns take their defaults, so a stored meeting starts not
     * cancelled.
     */
    private fun store(table: String, id: Long) =
            Config(app).dbHelper.writableDatabase.execSQL("INSERT INTO $table (id) VALUES (?)", arrayOf(id))

    private fun push(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage(Bundle().apply {
        putString("from", "fcm")
        data.forEach { putString(it.first, it.second) }
    }))

    /**
     * Passing true creates the status when none exists, so a test with no requests reads 0 instead
     * of failing.
     */
    private fun syncs() = ShadowContentResolver.getStatus(account, Config.AUTHORITY, true)

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * single fails the test unless exactly one notification has this text; the saved intent is the
     * one a tap would start.
     */
    private fun opened(alert: String): Intent = shadowOf(notifications().single {
        it.extras.getCharSequence(Notification.EXTRA_TEXT) == alert
    }.contentIntent).savedIntent

    @Test
    fun resourcesRequestTheirSync() {
        // Each resource path must request its own sync type, for example /meeting/9 type 800;
        // counts accumulate, so after push i the total is i + 1 and the extras are the latest
        // request's.
        listOf("/core" to 1, "/message/inbox" to 700, "/role/contacts" to 500, "/user/member/3" to 500,
                "/meeting/9" to 800, "/meeting/rsvp" to 400, "/actions" to 1700, "/actions/disabled" to 1100,
                "/admin/banner" to 1200, "/notification/updates" to 1400).forEachIndexed { i, (resource, type) ->
            push("conference_id" to "5", "user_id" to "7", "r" to resource)
            assertEquals(resource, i + 1, syncs().syncRequests)
            val extras = syncs().syncExtras
            assertEquals(resource, type, extras.getInt(BaseSyncAdapter.SYNC_TYPE_KEY))
            assertEquals(5L, extras.getLong(BaseSyncAdapter.CONFERENCE_ID_KEY))
            assertTrue(extras.getBoolean(BaseSyncAdapter.MANUAL_SYNC_KEY))
        }
    }

    @Test
    fun meetingDeleteCancelsTheMeeting() {
        // The path says 42 but the stored row is -42, so this passes only if the service cancels
        // meeting -42, even with no user_id in the push.
        push("conference_id" to "5", "r" to "/meeting/member/42?method=delete")
        assertEquals(1L, DatabaseUtils.longForQuery(Config(app).dbHelper.readableDatabase,
                "SELECT cancelled FROM meeting WHERE id = -42", null))
    }

    @Test
    fun syncSwitches() {
        // enable_sync and disable_sync switch automatic sync for the account and AUTHORITY;
        // reset_sync_status stores status 2 and timestamp 0 as user data.
        push("conference_id" to "5", "r" to "/enable_sync")
        assertTrue(ContentResolver.getSyncAutomatically(account, Config.AUTHORITY))
        push("conference_id" to "5", "r" to "/disable_sync")
        assertFalse(ContentResolver.getSyncAutomatically(account, Config.AUTHORITY))
        push("conference_id" to "5", "r" to "/reset_sync_status")
        assertEquals("2", accountManager.getUserData(account, "notification_sync_status"))
        assertEquals("0", accountManager.getUserData(account, "notification_sync_timestamp"))
    }

    @Test
    fun pushesForOthersAreDropped() {
        // Dropped: a push without conference_id, one for conference 0, and one for user 8 while 7
        // is signed in.
        push("r" to "/core", "alert" to "a")
        push("conference_id" to "0", "r" to "/core", "alert" to "a")
        push("conference_id" to "5", "user_id" to "8", "r" to "/core", "alert" to "a")
        assertTrue(notifications().isEmpty())
        // Conference 6 is stored but never synced and 9 is not stored, so neither /core push may
        // request a sync, though one for 5 does.
        store("conference", 6)
        push("conference_id" to "6", "r" to "/core")
        push("conference_id" to "9", "r" to "/core")
        assertEquals(0, syncs().syncRequests)
    }

    @Test
    fun alertWithoutResourceOpensHome() {
        push("conference_id" to "5", "alert" to "Hello")
        val notification = notifications().single()
        assertEquals("galvotor_pushes", notification.channelId)
        assertEquals(R.drawable.ic_stat_action_info, notification.smallIcon.resId)
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("home", opened("Hello").getStringExtra(Router.SCREEN))
    }

    @Test
    fun alertsOpenTheirScreen() {
        push("conference_id" to "5", "alert" to "Cancelled", "r" to "/meeting/member/42?method=delete")
        push("conference_id" to "5", "alert" to "Message", "r" to "/message/inbox")
        push("conference_id" to "5", "alert" to "Profile", "r" to "/user/member/3")
        // Conference 9 is not stored, yet its alert still shows and opens a link screen with the
        // raw resource as url.
        push("conference_id" to "9", "alert" to "Hi", "r" to "/core")
        assertEquals(-42L, opened("Cancelled").getLongExtra(Router.ID, 0))
        assertEquals("inbox", opened("Message").getStringExtra(Router.SCREEN))
        assertEquals(3L, opened("Profile").getLongExtra(Router.ID, 0))
        assertEquals("/core", opened("Hi").getStringExtra(Router.URL))
    }

    @Test
    fun alertBeforeFirstSyncOpensMainActivityInThatConference() {
        // Conference 6 is stored but not synced, so its alert must open MainActivity and make 6
        // the current conference, and the activity must start from that intent.
        store("conference", 6)
        push("conference_id" to "6", "alert" to "Welcome", "r" to "/core")
        val intent = opened("Welcome")
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(6L, app.appComponent.sessionManager.conference!!.id)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    @Test
    fun anonymousUserGetsHome() {
        // Without a user id the user is anonymous, and an inbox alert must open home instead.
        accountManager.setUserData(account, SessionManager.USER_ID_KEY, null)
        push("conference_id" to "5", "alert" to "News", "r" to "/message/inbox")
        assertEquals("home", opened("News").getStringExtra(Router.SCREEN))
    }

    /**
     * Points the API URL at a fresh mock server through the property AppConfig rereads on each
     * access; use shuts the server down after the block.
     */
    private fun <T> withApi(answer: MockResponse, test: (MockWebServer) -> T) = MockWebServer().use { server ->
        server.enqueue(answer)
        System.setProperty("galvotor.api.url", server.url("/").toString())
        test(server)
    }

    @Test
    fun newTokenIsRegisteredThenStored() = withApi(MockResponse().setBody("""{"arn":"arn:endpoint/1"}""")) { server ->
        service.onNewToken("abc")
        // takeRequest waits for the request, which must be a form post of the token to
        // sns_endpoint before the token is stored.
        val request = server.takeRequest()
        assertEquals("/sns_endpoint", request.path)
        assertEquals("token=abc", request.body.readUtf8())
        assertEquals("abc", accountManager.getUserData(account, Config.FCM_REGISTRATION_ID_KEY))
    }

    @Test
    fun blankTokenOrAnonymousUserIsSkipped() = withApi(MockResponse()) { server ->
        service.onNewToken(" ")
        accountManager.setUserData(account, SessionManager.USER_ID_KEY, null)
        service.onNewToken("abc")
        assertEquals(0, server.requestCount)
        assertEquals(null, accountManager.getUserData(account, Config.FCM_REGISTRATION_ID_KEY))
    }

    @Test
    fun errorAnswerOrNetworkFailureKeepsTheStoredToken() = withApi(MockResponse().setResponseCode(500)) { server ->
        accountManager.setUserData(account, Config.FCM_REGISTRATION_ID_KEY, "old")
        service.onNewToken("new")
        server.shutdown()
        service.onNewToken("new")
        assertEquals("old", accountManager.getUserData(account, Config.FCM_REGISTRATION_ID_KEY))
    }
}
