/*
 * Trade request carrying traden, built with a null secret.
 */
package com.bridaro.flyfish.service

class TradeReq(user: String?, action: String?, var traden: String, device: String?) : CommonReq(user, action, null, device) {
    /**
     * Signs again once traden is assigned.
     */
    init {
        signSelf()
    }
}
