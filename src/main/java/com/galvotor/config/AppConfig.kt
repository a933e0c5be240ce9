/*
 * Derives the API base URL from AppInfo; the getter rereads the system property on each access, so
 * setting it later still redirects calls.
 */
package com.galvotor.config

import com.galvotor.db1.AppInfo

data class ApiConfig(val baseUrl: String)

class AppConfig(private val appInfo: AppInfo) {
    /** The Java system property galvotor.api.url, where set, replaces the service domain. */
    val apiConfig: ApiConfig
        get() = ApiConfig(System.getProperty("galvotor.api.url") ?: "https://${appInfo.serviceDomain}/")
}
