/*
 * Receives WeChat OpenSDK callbacks. onCreate hands the launching intent to App.api.handleIntent
 * with this activity as handler, which dispatches to onReq or onResp; both callbacks finish the
 * activity, so it shows no screen of its own.
 */
package com.bridaro.flyfish.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.bridaro.flyfish.App
import com.bridaro.flyfish.ui.SplashActivity

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.api.handleIntent(intent,this)
    }
    override fun onReq(baseReq: BaseReq) {
        when (baseReq) {
            is ShowMessageFromWX.Req -> {
                val wxMediaMessage=baseReq.message
                val extraInfo = wxMediaMessage.messageExt
                // A message request from WeChat opens SplashActivity before this activity closes.
                startActivity(Intent(this, SplashActivity::class.java))

            }
            else -> {
            }
        }
        // Runs for every request type, including those matched by the empty else branch.
        finish()
    }

    override fun onResp(baseResp: BaseResp) {
        when (baseResp.errCode) {
            // Denied or cancelled responses close early only for shares; other types reach the
            // final finish.
            BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL -> if (RETURN_MSG_TYPE_SHARE == baseResp.type) {
                finish()
            }
            BaseResp.ErrCode.ERR_OK -> when (baseResp.type) {
                RETURN_MSG_TYPE_LOGIN -> {
                }
                RETURN_MSG_TYPE_SHARE -> finish()
            }
        }
        // Reached after every branch, so login responses and unmatched error codes also close the
        // activity.
        finish()
    }
    companion object {
        private const val RETURN_MSG_TYPE_LOGIN = 1

        private const val RETURN_MSG_TYPE_SHARE = 2
    }
}
