// Stand-in for Fabric, which no registry here serves: it takes the given kits and reports nothing.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

object Fabric {
    /**
     * Ignores the context and kits, unlike Fabric, whose with initializes each kit given.
     */
    @JvmStatic
    fun with(context: Context, vararg kits: Kit) = this
}
