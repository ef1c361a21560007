/*
 * Drives a purchase screen by observing LiveData from PurchaseViewModel and rendering payment
 * options, the user's masked name and VIP state, and a settlement dialog. The payment list arrives
 * first via fetchPays; tapping an option stores it in payment, and the purchase button passes its
 * mons value to fetchPayUrl. A trade value opens the in-settlement dialog and requests the trade,
 * and order updates either request the trade again or, on status "D", refresh info and turn the
 * dialog into a completion notice. The embedded WebView runs JavaScript and routes non-http links
 * through MyClient.
 */
package com.bridaro.flyfish.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.bridaro.flyfish.R
import com.bridaro.flyfish.databinding.ActivityPurchaseBinding
import com.bridaro.flyfish.entity.Order
import com.bridaro.flyfish.entity.Pays
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.ui.adapter.PaysAdapter
import com.bridaro.flyfish.util.StatusBarUtil
import com.bridaro.flyfish.viewmodel.PurchaseViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.net.URISyntaxException
import java.text.ParseException

@AndroidEntryPoint(BaseActivity::class)
class PurchaseActivity : Hilt_PurchaseActivity() {
    private lateinit var viewModel: PurchaseViewModel
    private lateinit var binding: ActivityPurchaseBinding

    /**
     * Last option chosen in the list; stays null until a tap, and then onPurchase does nothing.
     */
    private var payment: Pays.Payment? = null
    /**
     * Set only by showDialog, so onOrder can update an open settlement dialog instead of toasting.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_purchase)
        StatusBarUtil.setColorNoTranslucent(this, resources.getColor(R.color.bg))
        init()
    }

    private fun init() {
        // Must run in onCreate because onStart uses viewModel, which is lateinit.
        viewModel = ViewModelProvider(this)[PurchaseViewModel::class.java]
        viewModel.error().observe(this) {
            onError(it)
        }
        viewModel.progress().observe(this) {
            showLoading(it)
        }
        viewModel.pays().observe(this) {
            onPays(it)
        }
        viewModel.user().observe(this) {
            onUser(it)
        }
        viewModel.trade().observe(this) {
            onTrade(it)
        }
        viewModel.order().observe(this) {
            onOrder(it)
        }
        binding.web.webViewClient = MyClient()
        binding.web.settings.javaScriptEnabled = true
        viewModel.fetchPays()
    }

    private fun onOrder(order: Order?) {
        // A null order fails this check and reaches the else branch, where traden?.let also skips
        // it.
        if ("D" == order?.status) {
            viewModel.refreshInfo()
            // Rebinds the dialog's back button from plain dismiss to leaving for MainActivity once
            // the order is done.
            if (dialog != null && dialog!!.isShowing) {
                val title = dialog!!.findViewById<TextView>(R.id.tv_title)
                title?.setText(R.string.complete_settlement)
                val back = dialog!!.findViewById<TextView>(R.id.tv_back)
                back?.setText(R.string.back_home)
                back?.setOnClickListener {
                    finish()
                    startActivity(Intent(this, MainActivity::class.java))
                }
            } else {
                CustomToast.makeText(this, R.string.complete_settlement, Toast.LENGTH_LONG).show()
            }
        } else {
            // Any status other than "D" asks for the trade again using the order's traden.
            order?.traden?.let { viewModel.fetchTrade(it) }
        }
    }

    private fun onTrade(trade: String?) {
        if (trade != null) {
            viewModel.fetchTrade(trade)
            showDialog(getString(R.string.in_settlement))
        }
    }

    private fun onPays(pays: Pays?) {
        if (pays != null) {
            // A new adapter is built on each emission, and its listener feeds taps into
            // onPayClick.
            val adapter = PaysAdapter(pays, object : PaysAdapter.OnPayListener {
                override fun onPay(payment: Pays.Payment?) {
                    onPayClick(payment)
                }
            })
            binding.list.adapter = adapter
        }
    }

    private fun onPayClick(payment: Pays.Payment?) {
        this.payment = payment
    }

    override fun onStart() {
        super.onStart()
        binding.back.setOnClickListener {
            finish()
        }
        binding.actionPurchase.setOnClickListener {
            onPurchase()
        }
        // Done in onStart rather than onCreate, so user info is requested each time the screen
        // becomes visible; the click listeners are also reset here.
        viewModel.fetchUserInfo()
    }

    private fun onPurchase() {
        // Sends no request when no option is chosen or its mons is null.
        payment?.mons?.let {
            viewModel.fetchPayUrl(it)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun onUser(user: UserInfo?) {
        if (null != user) {
            // Masks four characters ending four from the end: for "abcdefghijk" (length 11) the
            // range 3 until 7 is replaced, giving "abc****hijk".
            binding.viewUser.name.text = user.user?.replaceRange(
                user.user!!.length - 8, user.user!!.length - 4, "****"
            )?.toString()
            try {
                if (user.isVipExpire) {
                    binding.viewUser.tip.text = getString(R.string.vip_has_expired)
                    binding.viewUser.tip.setTextColor(
                        resources.getColor(
                            R.color.black
                        )
                    )
                    binding.viewUser.vip.visibility = View.GONE
                    binding.viewUser.root.background = getDrawable(R.drawable.bg_layout_user_free)
                } else {
                    binding.viewUser.vip.visibility = View.VISIBLE
                    binding.viewUser.root.background =
                        getDrawable(R.drawable.bg_layout_user_vip)
                    if (!TextUtils.isEmpty(user.expire)) {
                        val value = user.expire
                        // Only the part before the first space is shown: "X Y" shows "X".
                        val times = value?.split(" ")
                        binding.viewUser.tip.text =
                            getString(R.string.vip_expiration_time, times?.get(0))
                        binding.viewUser.tip.setTextColor(
                            resources.getColor(
                                R.color.mudBrown
                            )
                        )
                    }
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Keeps web links inside the WebView and hands other schemes to installed apps.
     */
    private class MyClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning false lets the WebView load http and https URLs itself.
            if (url.startsWith("http")) {
                return false
            }
            val parsed = Uri.parse(url)
            val packageManager = view.context.packageManager
            val intent = Intent(Intent.ACTION_VIEW).setData(parsed)
            // Any other scheme is opened by whatever app resolves it.
            if (intent.resolveActivity(packageManager) != null) {
                view.context.startActivity(intent)
                return true
            }
            if (url.startsWith("intent:")) {
                try {
                    val intentForUri = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    intentForUri.addCategory(Intent.CATEGORY_BROWSABLE)
                    // Clearing component and selector and adding BROWSABLE makes resolution use
                    // the action, data and categories instead of a named target.
                    intentForUri.component = null
                    intentForUri.selector = null
                    if (intentForUri.resolveActivity(view.context.packageManager) != null) {
                        view.context.startActivity(intentForUri)
                        return true
                    }
                    // If no app matches, a browser_fallback_url extra is loaded in the WebView
                    // instead.
                    val fallbackUrl = intentForUri.getStringExtra("browser_fallback_url")
                    if (fallbackUrl != null) {
                        view.loadUrl(fallbackUrl)
                        return true
                    }
                    // Last resort opens the market details page for the intent's package.
                    val marketIntent = Intent(Intent.ACTION_VIEW).setData(
                        Uri.parse(
                            "market://details?id=" + intentForUri.getPackage()
                        )
                    )
                    if (marketIntent.resolveActivity(packageManager) != null) {
                        view.context.startActivity(marketIntent)
                    }
                } catch (e: URISyntaxException) { /* Do nothing */
                }
            }
            // Every non-http URL returns true, so the WebView never loads it, even when nothing
            // handled it.
            return true
        }
    }

    @SuppressLint("InflateParams")
    private fun showDialog(title: String) {
        // Each call builds a new dialog and overwrites the stored reference.
        dialog = AlertDialog.Builder(this).create()
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.show()
        val dialogView = layoutInflater.inflate(R.layout.dialog_pay, null)
        // Plain dismiss; onOrder replaces this listener on completion.
        dialogView.findViewById<View>(R.id.tv_back).setOnClickListener {
            dialog?.dismiss()
        }
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_title)
        tvTitle.text = title
        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background
        // shows.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog?.window?.setGravity(Gravity.CENTER)
        // Set after show() so the inflated view replaces the dialog's default content.
        dialog?.window?.setContentView(dialogView)
    }
}
