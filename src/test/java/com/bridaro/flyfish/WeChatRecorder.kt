package com.bridaro.flyfish

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment

/** Starts the WeChat SDK as App.onCreate does after consent, and records what the app sends through it. */
object WeChatRecorder {
    fun start(): MutableList<Pair<BaseReq, Any?>> {
        (RuntimeEnvironment.getApplication() as App).initAfterUserAccept()
        val real = App.api
        val sent = mutableListOf<Pair<BaseReq, Any?>>()
        App.api = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            val result = method.invoke(real, *(args ?: emptyArray()))
            if (method.name == "sendReq") sent += (args[0] as BaseReq) to result
            result
        } as IWXAPI
        return sent
    }
}
