/*
 * Keeps one Retrofit client per ApiConfig: getInstance returns the client already built for an
 * equal config, and service runs each Api call synchronously. createSnsEndpoint posts the token as
 * a form field to sns_endpoint under the base URL and hands back the raw Response, so callers
 * check its status and body.
 */
package com.galvotor.api

import com.galvotor.api.dto.SnsEndpointDTO
import com.galvotor.config.ApiConfig

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The Galvotor API client of one API config. */
class Galvotor private constructor(apiConfig: ApiConfig) {

    interface Api {
        @FormUrlEncoded
        @POST("sns_endpoint")
        fun createSnsEndpoint(@Field("token") token: String): Call<SnsEndpointDTO>
    }

    /** Each call returns once the API has answered. */
    inner class Service {
        /**
         * execute blocks and throws IOException when the network fails, so call it off the main
         * thread.
         */
        fun createSnsEndpoint(token: String): Response<SnsEndpointDTO> = api.createSnsEndpoint(token).execute()
    }

    private val api = Retrofit.Builder()
            .baseUrl(apiConfig.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Api::class.java)

    val service = Service()

    companion object {
        private val instances = HashMap<ApiConfig, Galvotor>()

        @Synchronized
        fun getInstance(apiConfig: ApiConfig) = instances.getOrPut(apiConfig) { Galvotor(apiConfig) }
    }
}
