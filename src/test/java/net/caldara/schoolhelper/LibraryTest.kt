/*
 * Checks two helpers: Gson fromJson reading a typed list, and unwrapCall passing a Retrofit call's
 * body to a lambda and returning its result.
 */
package net.caldara.schoolhelper

import com.dornemex.anke.gson.fromJson
import com.dornemex.anke.retrofit.unwrapCall
import com.google.gson.Gson
import net.caldara.schoolhelper.model.CallRecord
import net.caldara.schoolhelper.model.VerifyCodeResult
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

class LibraryTest : AppTest() {
    /**
     * Minimal Retrofit interface for the reset-password SMS endpoint, built directly against
     * END_POINT.
     */
    interface Sms {
        @GET("mapi/resetPasswordSMS")
        fun request(@Query("mobile") mobile: String): Call<VerifyCodeResult>
    }

    @Test
    fun gsonFromJsonReadsTheGivenType() {
        // The field names match CallRecord's properties; the list is compared by equality.
        val records = Gson().fromJson<List<CallRecord>>("""[{"username":"hx_1002","ts":5,"duration":"0:30","isVideo":true,"isOutgoing":false}]""")
        assertEquals(listOf(CallRecord("hx_1002", 5, "0:30", true, false)), records)
    }

    @Test
    fun unwrapCallHandsTheBodyToTheCaller() {
        val sms = Retrofit.Builder().baseUrl(END_POINT).addConverterFactory(GsonConverterFactory.create()).build().create(Sms::class.java)
        assertEquals(NET_RESULT_OK, sms.request("13800000001").unwrapCall { it.errno })
        // The server answers errno 1 for this number, which ResetPwdTest also sees refused.
        assertEquals(1, sms.request("13900000009").unwrapCall { it.errno })
    }
}
