// Stand-in for Crashlytics, which no registry here serves: a kit for Fabric.with that reports no crash.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
