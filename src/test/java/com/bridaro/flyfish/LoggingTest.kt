/*
 * Checks two logging paths through Timber. A capture tree planted around each test collects
 * messages, so the first test can see what LogInterceptor logs for one real call through the app's
 * OkHttpClient. The second checks that the LogTree planted by App writes a loggable tagged message
 * into a file under bridaro-log on external storage.
 */
package com.bridaro.flyfish

import android.os.Environment
import android.util.Log
import com.bridaro.flyfish.di.AppModule
import com.bridaro.flyfish.service.CommonReq
import com.bridaro.flyfish.util.LogTree
import com.google.gson.Gson
import java.io.File
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private val messages = mutableListOf<String>()
    private val capture = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            messages.add(message)
        }
    }

    @Before
    fun setUp() = Timber.plant(capture)

    /**
     * Timber's forest is static, so uprooting keeps the capture tree from outliving the test.
     */
    @After
    fun tearDown() = Timber.uproot(capture)

    @Test
    fun appClientLogsEachRequestAndResponse() {
        TestHost.start()
        val body = Gson().toJson(CommonReq(null, "get-config", null, "phone"))
        val request = Request.Builder().url(TestHost.api.url())
            .post(RequestBody.create(MediaType.parse("application/json"), body)).build()
        AppModule.okHttpClient().newCall(request).execute().use { }
        // single: exactly one message holds the request body, the response code and the response
        // body together.
        val log = messages.single { it.contains("BEGIN REQUEST") }
        assertTrue(log, log.contains(body))
        assertTrue(log, log.contains("Response code: 200"))
        assertTrue(log, log.contains("\"regions\""))
    }

    @Test
    fun appTreeWritesLoggableTagToDailyFile() {
        assertTrue(Timber.forest().any { it is LogTree })
        ShadowLog.setLoggable("bridaro", Log.DEBUG)
        Timber.tag("probe").d("written to file")
        val folder = File(Environment.getExternalStorageDirectory(), "bridaro-log")
        TestHost.waitUntil { folder.listFiles()?.any { it.readText().contains("[probe] {written to file}") } == true }
    }
}
