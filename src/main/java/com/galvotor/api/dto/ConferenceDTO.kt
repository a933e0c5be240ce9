/*
 * A conference known only by its id, which SessionManager keeps in account user data.
 */
package com.galvotor.api.dto

data class ConferenceDTO(val id: Long)
