/*
 * Runs the real application under Robolectric from a plain main: main passes the arguments in a
 * system property and runs launch alone as a JUnit test, exiting 0 only when it passes. launch
 * parses them, may add a signed-in account, feeds the messaging service a token and one push, then
 * prints notifications, sync requests and the stored registration id.
 */
package com.galvotor

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle

import com.galvotor.api.dto.ConferenceDTO
import com.galvotor.application.GalvotorApplication
import com.galvotor.config.Config
import com.galvotor.config.SessionManager
import com.galvotor.services.GalvotorFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLog
import timber.log.Timber
import kotlin.system.exitProcess

/**
 * Starts the app in Robolectric, which creates GalvotorApplication from the manifest, and plays
 * FCM's part: hands GalvotorFirebaseMessagingService the push data given as KEY=VALUE arguments,
 * or the token of --token=T, then prints the notifications posted and the syncs requested.
 * --user=ID and --conference=ID add the signed-in account as sign-in would. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun launch() {
        ShadowLog.stream = System.out
        Timber.plant(Timber.DebugTree())
        val app = RuntimeEnvironment.getApplication() as GalvotorApplication
        val accountManager = AccountManager.get(app)
        // Each argument splits at its first '=' and names starting with -- are options: --user=7
        // title=a=b gives option --user to 7 and data title to a=b, and an argument with no '='
        // pairs with itself.
        val (options, data) = System.getProperty(ARGS).lines().filter { it.isNotEmpty() }
                .map { it.substringBefore('=') to it.substringAfter('=') }.partition { it.first.startsWith("--") }
        val option = options.toMap()
        val account = option["--user"]?.let { user ->
            Account("user$user", app.appComponent.appInfo.applicationId).also {
                accountManager.addAccountExplicitly(it, null, null)
                accountManager.setUserData(it, SessionManager.USER_ID_KEY, user)
                accountManager.setAuthToken(it, it.type, "signed-in")
                // Used only with --user, since the conference lives in the account's user data.
                option["--conference"]?.let { id -> app.appComponent.sessionManager.conference = ConferenceDTO(id.toLong()) }
            }
        }
        val service = Robolectric.setupService(GalvotorFirebaseMessagingService::class.java)
        option["--token"]?.let { service.onNewToken(it) }
        if (data.isNotEmpty()) {
            service.onMessageReceived(RemoteMessage(Bundle().apply {
                // A data key named from overrides this sender.
                putString("from", "launcher")
                data.forEach { putString(it.first, it.second) }
            }))
        }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("notification: ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                    " opens ${shadowOf(it.contentIntent).savedIntent.toUri(0)}")
        }
        // syncRequests counts all requests for this account and authority; syncExtras is the last
        // one's bundle.
        account?.let { ShadowContentResolver.getStatus(it, Config.AUTHORITY, true) }?.takeIf { it.syncRequests > 0 }?.let {
            println("sync requested ${it.syncRequests} time(s), last: ${it.syncExtras}")
        }
        account?.let { println("stored FCM registration id: ${accountManager.getUserData(it, Config.FCM_REGISTRATION_ID_KEY)}") }
    }

    companion object {
        private const val ARGS = "launcher.args"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(ARGS, args.joinToString("\n"))
            // Makes Robolectric instrument the Android jars at run time rather than load
            // pre-instrumented ones.
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore().run(Request.method(Launcher::class.java, "launch"))
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
