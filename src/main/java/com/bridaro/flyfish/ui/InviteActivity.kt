/*
 * Shows the user's invite code and the list of invited users, and shares an invite link through
 * the WeChat SDK. init binds InviteViewModel's LiveData to BaseActivity's loading and error
 * handling and to onUser and onInviteList, then calls fetch. The invite button gets a click
 * listener only once a user has arrived. onShareClick then either opens a NoticeDialog that leads
 * to PurchaseActivity when isVipExpire() is true, or builds a web-page message and sends it
 * through App.api.
 */
package com.bridaro.flyfish.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.bridaro.flyfish.App
import com.bridaro.flyfish.R
import com.bridaro.flyfish.databinding.ActivityInviteBinding
import com.bridaro.flyfish.entity.InviteInfo
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.ui.adapter.InviteAdapter
import com.bridaro.flyfish.ui.dialog.NoticeDialog
import com.bridaro.flyfish.util.StatusBarUtil
import com.bridaro.flyfish.viewmodel.InviteViewModel
import dagger.hilt.android.AndroidEntryPoint

/**
 * This is an Intent extra key: true makes the banner visible, while false or a missing extra hides
 * it.
 */
const val KEY_SHOW = "KEY_SHOW"

@AndroidEntryPoint(BaseActivity::class)
class InviteActivity : Hilt_InviteActivity() {

    private lateinit var binding: ActivityInviteBinding
    private lateinit var viewModel: InviteViewModel
    private lateinit var adapter: InviteAdapter
    /**
     * Holds the last user delivered by the view model and stays null until the first delivery.
     */
    private var user: UserInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_invite)
        StatusBarUtil.setColorNoTranslucent(this, resources.getColor(R.color.bg))
        init()
    }

    private fun init() {
        val show = intent.getBooleanExtra(KEY_SHOW, false)
        binding.banner.visibility = if (show) View.VISIBLE else View.GONE
        ViewModelProvider(this).get(InviteViewModel::class.java).let {
            viewModel = it
            // The observers are tied to this activity's lifecycle, so they fire only while it is
            // started and are removed when it is destroyed.
            viewModel.error().observe(this) { throwable -> onError(throwable) }
            viewModel.progress().observe(this) { isShow -> showLoading(isShow) }
            viewModel.user().observe(this) { user -> onUser(user) }
            viewModel.inviteList().observe(this) { list -> onInviteList(list) }
        }
        adapter = InviteAdapter()
        binding.list.adapter = adapter
        // fetch is called last, once every observer and the adapter are in place.
        viewModel.fetch()
    }

    override fun onStart() {
        super.onStart()
        binding.back.setOnClickListener { finish() }
    }

    private fun onUser(user: UserInfo) {
        this.user = user
        // Until the first user arrives, the invite button has no listener. Each new user replaces
        // the listener, so a click always shares the latest user.
        binding.invite.setOnClickListener { onShareClick(user) }
        binding.inviteCode.text = getString(R.string.invite_code_text, user.invitecode)
    }

    private fun onInviteList(list: List<InviteInfo>) {
        adapter.update(list)
    }

    private fun onShareClick(user: UserInfo) {
        if (user.isVipExpire()) {
            NoticeDialog(this)
                .init(null, getString(R.string.vip_limit_tip))
                .setListener { startActivity(Intent(this, PurchaseActivity::class.java)) }
                .show()
        } else {
            shareInviteCode(user)
        }
    }

    private fun shareInviteCode(user: UserInfo) {
        val webpage = WXWebpageObject()
        // invite_url is a format string that is filled with the user's invite code.
        webpage.webpageUrl = getString(R.string.invite_url, user.invitecode)
        val msg = WXMediaMessage(webpage)
        msg.title = getString(R.string.app_name)
        msg.description = getString(R.string.invite_des)
        val thumbBmp = BitmapFactory.decodeResource(resources, R.drawable.icon_login)
        msg.setThumbImage(thumbBmp)

        val req = SendMessageToWX.Req()
        // The package name plus the current milliseconds gives each send its own transaction id.
        req.transaction = packageName + System.currentTimeMillis()
        req.message = msg
        // WXSceneSession sends the message to a single chat rather than posting it publicly.
        req.scene = SendMessageToWX.Req.WXSceneSession
        App.api.sendReq(req)
    }
}
