/*
 * The API's answer to createSnsEndpoint; Gson fills arn from the JSON field of that name.
 */
package com.galvotor.api.dto

data class SnsEndpointDTO(val arn: String)
