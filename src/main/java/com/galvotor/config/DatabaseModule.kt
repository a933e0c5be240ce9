/*
 * Keeps one GalvotorDatabase per account name for reuse, so all callers share one helper per
 * account; @Synchronized keeps two threads from creating two for one name.
 */
package com.galvotor.config

import android.accounts.Account
import android.content.Context

import com.galvotor.db1.AppInfo
import com.galvotor.db1.GalvotorDatabase

class DatabaseModule(private val context: Context, private val appInfo: AppInfo) {

    private val databases = HashMap<String, GalvotorDatabase>()

    @Synchronized
    fun provideGalvotorDatabase(account: Account) = databases.getOrPut(account.name) {
        GalvotorDatabase(context, account.name, appInfo.databaseVersion)
    }
}
