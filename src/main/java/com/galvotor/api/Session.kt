/*
 * Pairs the signed-in account with its current conference; SessionManager.session builds it.
 */
package com.galvotor.api

import android.accounts.Account

import com.galvotor.api.dto.ConferenceDTO

data class Session(val account: Account, val conference: ConferenceDTO)
