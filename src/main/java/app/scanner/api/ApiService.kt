/*
 * The remote configuration service: it answers with the licence record for this app.
 */
package app.scanner.api

import app.scanner.licence.LicenceData
import retrofit2.Call
import retrofit2.http.GET

interface ApiService {
    @GET("config")
    fun fetchConfig(): Call<LicenceData>
}
