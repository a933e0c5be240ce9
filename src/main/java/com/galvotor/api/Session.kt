package com.galvotor.api

import android.accounts.Account

import com.galvotor.api.dto.AppConferenceDTO
import com.galvotor.api.dto.ConferenceDTO
import com.galvotor.api.dto.ExhibitorDTO
import com.galvotor.api.dto.UserDTO

data class Session(
        val account: Account,
        val user: UserDTO? = null,
        val exhibitor: ExhibitorDTO? = null,
        val appConference: AppConferenceDTO? = null,
        val conference: ConferenceDTO)
