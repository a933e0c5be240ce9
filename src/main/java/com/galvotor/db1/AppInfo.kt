/*
 * Build facts read here: applicationId is the account type, serviceDomain the API host,
 * databaseVersion the schema version.
 */
package com.galvotor.db1

data class AppInfo(
        val applicationId: String,
        val versionName: String,
        val versionCode: Int,
        val databaseVersion: Int,
        val debug: Boolean,
        val serviceDomain: String,
        val flavor: String,
        val flavorType: String)
