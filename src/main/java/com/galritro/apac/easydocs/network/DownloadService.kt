/*
 * Retrofit GET of the given URL, streamed so the file body is not buffered whole.
 */
package com.galritro.apac.easydocs.network

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadService {

    @Streaming
    @GET
    fun downloadFile(@Url fileUrl: String): Call<ResponseBody>
}
