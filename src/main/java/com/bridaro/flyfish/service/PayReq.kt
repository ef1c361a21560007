/*
 * Payment request carrying mons, built with a null secret.
 */
package com.bridaro.flyfish.service

class PayReq(user: String?, action: String?, var mons: Int, device: String?) : CommonReq(user, action, null, device) {
    /**
     * Signs again once mons is assigned.
     */
    init {
        signSelf()
    }
}
