/*
 * Checks two rules without any UI: how BusinessRepository.getAPIException turns failures into
 * messages, and how UserInfo.isVipExpire reads its expire date. The repository is built from an
 * OkHttpClient and the application context, which also supplies the server_error string the checks
 * compare against.
 */
package com.bridaro.flyfish

import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.repository.BusinessRepository
import com.bridaro.flyfish.service.ApiClient
import com.google.gson.stream.MalformedJsonException
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val repository = OkHttpClient().let {
        BusinessRepository(ApiClient.create(it), ApiClient.createVpn(it), context)
    }

    /**
     * Wraps the given body in a Retrofit HttpException with the given status, as a failed call
     * would raise it.
     */
    private fun http(code: Int, body: String) = HttpException(
        Response.error<Any>(code, ResponseBody.create(MediaType.parse("application/json"), body))
    )

    @Test
    fun serverErrorsBecomeMessages() {
        // When both a top-level message and data.errorMessage are present, the top-level message
        // wins. The status and code are carried into the result as well.
        val top = repository.getAPIException(http(401, """{"code":10010,"message":"login expired","data":{"errorMessage":"x"}}"""))
        assertEquals(401, top.httpCode)
        assertEquals(10010, top.errorCode)
        assertEquals("login expired", top.message)
        // Without a top-level message, data.errorMessage is used as the message.
        assertEquals("inner", repository.getAPIException(http(400, """{"data":{"errorMessage":"inner"}}""")).message)
        // A body that is not JSON gives server_error followed by a colon and more text. A bare
        // MalformedJsonException gives server_error alone, and a plain IOException keeps its own
        // message.
        val garbled = repository.getAPIException(http(502, "<html>"))
        assertTrue(garbled.message!!.startsWith(context.getString(R.string.server_error) + ":"))
        assertEquals(context.getString(R.string.server_error), repository.getAPIException(MalformedJsonException("x")).message)
        assertEquals("offline", repository.getAPIException(java.io.IOException("offline")).message)
    }

    @Test
    fun vipExpiresAtItsDate() {
        // A fresh UserInfo with no expire set counts as expired, as does a date in the past. Only
        // a future date counts as not expired.
        val user = UserInfo()
        assertTrue(user.isVipExpire)
        user.expire = "2000-01-01 00:00:00"
        assertTrue(user.isVipExpire)
        user.expire = "2099-01-01 00:00:00"
        assertFalse(user.isVipExpire)
    }
}
