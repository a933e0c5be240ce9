/*
 * Runs once per process start: it sets up crash reporting, builds the shared AppComponent from
 * fixed app metadata, and starts Branch only when a boolean resource enables it.
 */
package com.galvotor.application

import android.app.Application

import com.crashlytics.android.Crashlytics
import com.galvotor.R
import com.galvotor.config.AppComponent
import com.galvotor.db1.AppInfo

import io.branch.referral.Branch
import io.fabric.sdk.android.Fabric

class GalvotorApplication : Application() {

    /**
     * Set only in setupAppComponent during onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appComponent: AppComponent

    override fun onCreate() {
        super.onCreate()
        setupTimber()
        setupCrashlytics()
        // Must run inside onCreate so that appComponent is assigned before any other code reads
        // it.
        setupAppComponent()
        setupBranchIO()
    }

    fun setupStrictMode() {
    }

    fun setupTimber() {
    }

    fun setupCrashlytics() {
        Fabric.with(this, Crashlytics())
    }

    fun setupBranchIO() {
        // With the flag false, no Branch instance is created here.
        if (resources.getBoolean(R.bool.config_branchio_enabled)) {
            Branch.getAutoInstance(this)
        }
    }

    fun setupAppComponent() {
        // Application id, version name, version code, database version, debug flag,
        // service domain, flavor, flavor type
        val appInfo = AppInfo(
                "com.example.eventapp",
                "15.56.0",
                1304,
                1556,
                false,
                "events.example",
                "com.example.eventapp",
                "com.example.eventapp")
        appComponent = AppComponent(this, appInfo)
    }
}
