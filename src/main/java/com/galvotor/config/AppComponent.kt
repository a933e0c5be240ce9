/*
 * Builds the config, database and session objects from the application and AppInfo; Config reaches
 * them through GalvotorApplication.
 */
package com.galvotor.config

import android.app.Application

import com.galvotor.db1.AppInfo

/** Creates and holds the app-wide parts. */
class AppComponent(application: Application, val appInfo: AppInfo) {
    val appConfig = AppConfig(appInfo)
    val databaseModule = DatabaseModule(application, appInfo)
    val sessionManager = SessionManager(application, appInfo)
}
