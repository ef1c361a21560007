package com.bridaro.flyfish.service

class LoginReq(user: String?, action: String?, var code: String?, secret: String?, device: String?) : CommonReq(user, action, secret, device) {
    init {
        // Repeats CommonReq's call, now after code has been assigned.
        signSelf()
    }
}
