/*
 * Request body for connection setup: the common fields plus udid.
 */
package com.bridaro.flyfish.service

class InitConReq(action: String, user: String?, val udid: String?, secret: String?, device: String?) : CommonReq(user, action, secret, device) {
    /**
     * Signs again once udid is set.
     */
    init {
        signSelf()
    }
}
