/*
 * Receives Firebase Cloud Messaging pushes, drops those for another user or for an unknown or
 * missing conference, and turns a resource path into a sync request, a local meeting cancellation
 * or a sync-setting change. If the push carries alert text, it then posts a system notification
 * whose tap target depends on the same path. onMessageReceived hands data payloads to
 * processMessage, which runs the resource branch first and then the alert branch. Both branches
 * resolve the conference through getSessionForConferenceId and classify the path with the shared
 * prefix predicates. onNewToken forwards a refreshed token to sendRegistrationToServer, which
 * stores it in Config only after the API accepts it.
 */
package com.galvotor.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import android.text.TextUtils

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galvotor.R
import com.galvotor.activities.MainActivity
import com.galvotor.api.Session
import com.galvotor.api.Galvotor
import com.galvotor.application.GalvotorApplication
import com.galvotor.config.AppComponent
import com.galvotor.config.Config
import com.galvotor.db.models.Meeting
import com.galvotor.syncadapters.BaseSyncAdapter
import com.galvotor.util.Router

import timber.log.Timber

class GalvotorFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Keys into the message data map read by processMessage. The "r" value is parsed as a Uri, so
     * its query string can carry the method parameter that isMeetingDeleteUri checks.
     */
    val ALERT = "alert"
    val RESOURCE = "r"
    val USER_ID = "user_id"
    val CONFERENCE_ID = "conference_id"

    /**
     * Reassigned from the system service on every sendNotification call and read only inside that
     * call.
     */
    private var mNotificationManager: NotificationManager? = null

    val appComponent: AppComponent
        get() = (application as GalvotorApplication).appComponent

    /**
     * Opens the database for the current session's account, looks the conference up by id and
     * returns a copy of the current session pointed at it. Returns null when the conference is not
     * stored locally. Both session()!! calls throw when there is no current session;
     * onMessageReceived catches and logs that.
     */
    fun getSessionForConferenceId(conferenceId: Long): Session? = appComponent.databaseModule.provideGalvotorDatabase(appComponent.sessionManager.session()!!.account).conferenceDao().findById(conferenceId)?.let { conference ->
        appComponent.sessionManager.session()!!.copy(conference = conference.dto())
    }

    /**
     * Each predicate is a bare prefix test, so "/core" also matches "/corefoo", and overlaps are
     * settled only by the order of checks in processMessage. uri.path!! throws when the parsed
     * resource has no path.
     */
    fun isCoreSyncUri(uri: Uri) = uri.path!!.startsWith("/core")

    fun isBannersUri(uri: Uri) = uri.path!!.startsWith("/admin/banner")

    fun isMapsUri(uri: Uri) = uri.path!!.startsWith("/map")

    fun isLocationsUri(uri: Uri) = uri.path!!.startsWith("/admin/feature")

    fun isMyExhibitorsUri(uri: Uri) = uri.path!!.startsWith("/role/exhibitors")

    fun isMyScheduleUri(uri: Uri) = uri.path!!.startsWith("/meeting/rsvp")

    fun isNotificationsUri(uri: Uri) = uri.path!!.startsWith("/notification/myfeed")

    fun isTranslationsUri(uri: Uri) = uri.path!!.startsWith("/admin/translation")

    fun isActionsUri(uri: Uri) = uri.path!!.startsWith("/actions")

    /**
     * "/actions/disabled" also satisfies isActionsUri, so this check must run before that one.
     */
    fun isDisabledActionTypesUri(uri: Uri) = uri.path!!.startsWith("/actions/disabled")

    fun isMessagesUri(uri: Uri) = uri.path!!.startsWith("/message")

    /**
     * True only for a path under "/meeting/member" whose method query parameter equals "delete",
     * e.g. "/meeting/member/42?method=delete". The same path without the parameter falls through
     * to isMeetingsUri.
     */
    fun isMeetingDeleteUri(uri: Uri): Boolean {
        val param = uri.getQueryParameter("method")
        return uri.path!!.startsWith("/meeting/member") && param == "delete"
    }

    fun isMeetingsUri(uri: Uri) = uri.path!!.startsWith("/meeting")

    fun isMyContactsUri(uri: Uri) = uri.path!!.startsWith("/role/contacts")

    fun isLeadsUri(uri: Uri) = uri.path!!.startsWith("/role/leads")

    fun isUserProfileUri(uri: Uri) = uri.path!!.startsWith("/user/member")

    fun isUpdateNotificationsUri(uri: Uri) = uri.path!!.startsWith("/notification/updates")

    fun isDeleteNotificationsUri(uri: Uri) = uri.path!!.startsWith("/notification/deletes")

    fun isMyNotificationsUri(uri: Uri) = uri.path!!.startsWith("/notification/mine_summarized")

    fun isResetSyncStatusUri(uri: Uri) = uri.path!!.startsWith("/reset_sync_status")

    fun isDisableSyncUri(uri: Uri) = uri.path!!.startsWith("/disable_sync")

    fun isEnableSyncUri(uri: Uri) = uri.path!!.startsWith("/enable_sync")

    /**
     * notificationId is both the PendingIntent request code and the notification id. A repeated id
     * therefore replaces the shown notification, and FLAG_UPDATE_CURRENT refreshes the extras of
     * the existing PendingIntent.
     */
    private fun sendNotification(notificationId: Int, msg: String, intent: Intent) {
        mNotificationManager = this
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val contentIntent = PendingIntent.getActivity(this, notificationId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every message. Creating a channel with an id that already exists does not
            // add a second channel.
            val notificationChannel = NotificationChannel("galvotor_pushes", "Galvotor Push Notifications", NotificationManager.IMPORTANCE_DEFAULT)
            mNotificationManager!!.createNotificationChannel(notificationChannel)
            NotificationCompat.Builder(this, notificationChannel.id)
        } else {
            // Before Android O, the builder takes no channel id.
            NotificationCompat.Builder(this)
        }

        builder.apply {
            setSmallIcon(R.drawable.ic_stat_action_info)
            setLargeIcon(BitmapFactory.decodeResource(resources,
                    R.drawable.icon))
            setContentTitle(getString(R.string.app_name))
            setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            setContentText(msg)
            setSound(RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            // Dismisses the notification when the user taps it.
            setAutoCancel(true)
            setContentIntent(contentIntent)
        }

        mNotificationManager!!.notify(notificationId, builder.build())
    }

    /**
     * Called when a message is received; messages with a data payload are processed.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Timber.d("From: " + remoteMessage!!.from!!)

        if (remoteMessage.data.isNotEmpty()) {
            Timber.d("Message data payload: " + remoteMessage.data)
            try {
                // Any exception from processMessage, such as a non-numeric id or a missing current
                // session, is logged and dropped here, so one bad push does not end the service.
                processMessage(remoteMessage)
            } catch (err: Exception) {
                Timber.e(err)
            }

        }
    }

    fun processMessage(remoteMessage: RemoteMessage) {
        val alert = remoteMessage.data[ALERT]
        val resource = remoteMessage.data[RESOURCE]
        val userIdText = remoteMessage.data[USER_ID]
        val conferenceIdText = remoteMessage.data[CONFERENCE_ID]

        // A missing or empty conference_id becomes -1 and, like 0, ends processing before any sync
        // or notification. A non-numeric value throws NumberFormatException, which
        // onMessageReceived catches.
        val conferenceId = if (!conferenceIdText.isNullOrEmpty()) conferenceIdText.toLong() else -1L
        if (conferenceId == -1L || conferenceId == 0L) return

        val appContext = applicationContext
        // When user_id is present, the message is dropped unless it equals the stored user id's
        // string form, e.g. "17" against 17. An absent or empty user_id skips the check entirely.
        if (!userIdText.isNullOrEmpty()) {
            val userId = Config(appContext).userId
            if (userId == null || userId.toString() != userIdText) return
        }

        // Assigned only in the alert branch: first from the alert's hash, then from the resource's
        // hash when a resource is present.
        var gcmNotificationId: Int
        val router = Router(appContext)

        if (!resource.isNullOrEmpty()) {
            Timber.v("Resource = $resource")

            val uri = Uri.parse(resource)
            val session = getSessionForConferenceId(conferenceId)

            // We already checked the user ID; if this is from a different
            // conference, just ignore it silently
            if (session != null) {
                val conf = session.conference
                Timber.v("Conference ID = ${conf.id}")

                val config = Config(appContext, session)
                // Only finish processing if this not the first sync that would be
                // performed for the given conference
                if (!config.isFirstSyncRequired(conf.id)) {
                    val account = config.account

                    // These extras tell BaseSyncAdapter which conference to sync and that the
                    // request is manual. Each branch below adds its own numeric SYNC_TYPE_KEY
                    // value, which BaseSyncAdapter interprets.
                    val extras = Bundle()
                    extras.putLong(BaseSyncAdapter.CONFERENCE_ID_KEY, conf.id)
                    extras.putBoolean(BaseSyncAdapter.MANUAL_SYNC_KEY, true)

                    // Branch order matters because every matcher is a plain path-prefix test. The
                    // meeting delete and "/meeting/rsvp" checks must stay before the general
                    // "/meeting" check, and the disabled action types check before "/actions".
                    if (isMeetingDeleteUri(uri)) {
                        // The meeting id is the negated last path segment, e.g.
                        // "/meeting/member/42?method=delete" gives -42. A non-numeric segment
                        // throws here, outside the inner try, so it is caught by onMessageReceived
                        // and the alert is never posted.
                        val meetingId = -uri.lastPathSegment!!.toLong()
                        try {
                            Meeting.cancel(config.dbHelper, meetingId)
                        } catch (err: Exception) {
                            Timber.e(err.toString(), err)
                        }

                    } else if (isMessagesUri(uri)) {
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 700)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isMyContactsUri(uri) || isUserProfileUri(uri)) {
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 500)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isMyScheduleUri(uri)) {
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 400)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isMeetingsUri(uri)) {
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 800)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isCoreSyncUri(uri)) {
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 1)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isNotificationsUri(uri)) {
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 900)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isMapsUri(uri)) {
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 600)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isBannersUri(uri)) {
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 1200)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isTranslationsUri(uri)) {
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 1000)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isDisabledActionTypesUri(uri)) {
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 1100)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isLocationsUri(uri)) {
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 601)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isMyExhibitorsUri(uri)) {
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 301)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isUpdateNotificationsUri(uri)) {
                        Timber.v("Sending request for notifications")
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 1400)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isDeleteNotificationsUri(uri)) {

                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 1500)

                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isMyNotificationsUri(uri)) {
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 1300)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isActionsUri(uri)) {
                        extras.putInt(BaseSyncAdapter.SYNC_TYPE_KEY, 1700)
                        ContentResolver.requestSync(account,
                                Config.AUTHORITY, extras)

                    } else if (isDisableSyncUri(uri)) {
                        config.disableSync()

                    } else if (isEnableSyncUri(uri)) {
                        config.setupSync()

                    } else if (isResetSyncStatusUri(uri)) {
                        // Writes both notification sync fields as strings into the account's user
                        // data.
                        config.setUserData("notification_sync_status", "2")
                        config.setUserData("notification_sync_timestamp", "0")
                    }
                }
            }
        }

        Timber.v("Alert = $alert")
        // Runs whether or not the resource branch acted, including when the first sync is still
        // pending.
        if (!TextUtils.isEmpty(alert)) {

            var intent: Intent = router.homeIntent

            // Without a resource, identical alert texts hash to the same id, so a later one
            // replaces the earlier notification.
            gcmNotificationId = alert.hashCode()

            if (!TextUtils.isEmpty(resource)) {
                // With a resource, the id comes from the resource string instead. Alerts about the
                // same resource therefore share one notification slot.
                gcmNotificationId = resource?.hashCode() ?: 0
                val uri = Uri.parse(resource)
                val session = getSessionForConferenceId(conferenceId)

                if (session != null) {
                    val conf = session.conference

                    val config = Config(appContext, session)
                    // In-app targets are chosen only for an account that exists, is not anonymous
                    // and is authorized. Otherwise intent stays router.homeIntent.
                    val validSession = (config.account != null
                            && !config.isAnonymousUser
                            && config.isAuthorized)

                    // If sync has not been completed for this conference yet,
                    // open the home screen first
                    if (validSession && config.isFirstSyncRequired(conf.id)) {
                        // Points the session manager at this conference and opens MainActivity in
                        // a new task instead of a deep link.
                        val sessionManager = config.sessionManager
                        sessionManager.conference = conf

                        intent = Intent(Intent.ACTION_MAIN)
                        intent.setClass(appContext, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                    } else if (validSession) {
                        // Delete is tested before the general "/meeting" check. Profile paths are
                        // not covered by the contacts check here, unlike in the sync branch.
                        // Unmatched paths open as a link with the resource passed as both
                        // arguments.
                        if (isMeetingDeleteUri(uri)) {
                            val meetingId = -uri.lastPathSegment!!.toLong()
                            // Opens the meeting under its negated id while it is still stored
                            // locally; otherwise opens the meetings list.
                            if (Meeting.exists(config.dbHelper, meetingId)) {
                                intent = router.getMeetingIntent(meetingId)
                            } else {
                                intent = router.meetingsIntent
                            }

                        } else if (isMessagesUri(uri)) {
                            intent = router.inboxIntent

                        } else if (isMyContactsUri(uri)) {
                            intent = router.myContactsIntent

                        } else if (isMeetingsUri(uri)) {
                            intent = router.meetingsIntent

                        } else if (isUserProfileUri(uri)) {
                            // The last segment must be numeric, e.g. "/user/member/17" opens user
                            // 17. Any other segment throws, and no notification is posted.
                            intent = router.getUserIntent(uri.lastPathSegment!!.toLong())

                        } else {
                            intent = router.getLinkIntent(resource, resource)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                    }

                } else {
                    // With no stored conference, the resource is still opened as a link in a new
                    // task.
                    intent = router.getLinkIntent(resource, resource)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            }

            // alert!! cannot throw here because TextUtils.isEmpty already excluded null.
            sendNotification(gcmNotificationId, alert!!, intent)
        }
    }

    /**
     * Called when FCM issues a new token. A null token is passed on and ignored by
     * sendRegistrationToServer.
     */
    override fun onNewToken(token: String?) {
        Timber.d("Refreshed token: $token")

        sendRegistrationToServer(token)
    }

    /**
     * Registers the token with the Galvotor API and stores it in the config.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String?) {
        val config = Config(this)
        // Null and blank tokens are skipped, and so are anonymous users, for whom the API is not
        // called and no token is stored.
        if (token != null && !token.isBlank() && !config.isAnonymousUser) {
            try {
                // body()!! throws when the response has no body. That exception is caught below,
                // together with any network error.
                val endpoint = Galvotor.getInstance(config.appConfig.apiConfig).service.createSnsEndpoint(token).body()!!
                Timber.v("Got sns_endpoint arn = ${endpoint.arn}")
                // The token is stored only after the endpoint call returns an endpoint. If the call
                // fails or the API answers with an error, the stored registration ID stays unchanged.
                config.setFCMRegistrationId(token)
            } catch (err: Exception) {
                Timber.e(err.toString(), err)
            }
        }
    }
}
