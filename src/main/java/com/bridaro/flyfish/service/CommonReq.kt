/*
 * Base request body: user, action, secret and device, plus the phone's brand and OS release.
 */
package com.bridaro.flyfish.service

import android.os.Build
import com.bridaro.flyfish.entity.BaseReq

open class CommonReq(var user: String?, var action: String?, var secret: String?, var device: String?) : BaseReq() {
    var brand: String? = Build.BRAND
    var os: String = "Android " + Build.VERSION.RELEASE
    /**
     * Runs after brand and os are set, so signSelf sees both of them.
     */
    init {
        signSelf()
    }
}
