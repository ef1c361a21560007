/*
 * Runs the purchase flow: fetchPays loads the price options, fetchPayUrl creates an order for a
 * number of months and hands its payment fields to the WeChat SDK, and fetchTrade reads an order
 * and updated user back by a trade string. fetchPayUrl publishes its response's trade field on
 * trade(); fetchUserInfo and refreshInfo reload the user separately. Every request runs on the io
 * scheduler, is delivered on the main thread and shares the one disposable slot.
 */
package com.bridaro.flyfish.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.tencent.mm.opensdk.modelpay.PayReq
import com.bridaro.flyfish.App
import com.bridaro.flyfish.entity.BaseResponse
import com.bridaro.flyfish.entity.Order
import com.bridaro.flyfish.entity.Pays
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.repository.IBusinessRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class PurchaseViewModel(private val businessRepository: IBusinessRepository) : BaseViewModel() {

    private val pays = MutableLiveData<Pays>()
    private val trade = MutableLiveData<String>()

    private val user = MutableLiveData<UserInfo>()
    private val order = MutableLiveData<Order>()

    fun user(): LiveData<UserInfo> {
        return user
    }

    fun pays(): LiveData<Pays> {
        return pays
    }

    fun order(): LiveData<Order> {
        return order
    }

    fun trade(): LiveData<String> {
        return trade
    }

    fun fetchPays() {
        progress.postValue(true)
        disposable = businessRepository.pays().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    progress.postValue(false)
                    pays.postValue(it)
                }, {
                    onError(it)
                })
    }

    fun fetchPayUrl(mons: Int) {
        progress.postValue(true)
        disposable = businessRepository.payUrl(mons).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    progress.postValue(false)
                    // The trade field, possibly null, is posted before pay() builds and sends the
                    // request.
                    trade.postValue(it?.trade)

                    pay(it)
                }, {
                    onError(it)
                })

    }

    fun fetchUserInfo() {
        progress.postValue(true)
        disposable = businessRepository.mineInfo().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    this.user.postValue(it)
                    progress.postValue(false)
                }, {
                    onError(it)
                })
    }

    fun refreshInfo() {
        progress.postValue(true)
        disposable = businessRepository.refreshInfo().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    // refreshInfo yields a wrapper, so only its user part is published here.
                    this.user.postValue(it?.user)
                    progress.postValue(false)
                }, {
                    onError(it)
                })
    }

    fun fetchTrade(trade: String) {
        // delay holds the repository's result for two seconds before it reaches the subscriber.
        // This method never raises progress; it only clears it on success.
        disposable = businessRepository.trade(trade).delay(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    order.postValue(it?.order)
                    user.postValue(it?.user)
                    progress.postValue(false)
                }, {
                    onError(it)
                })
    }

    /**
     * Copies the response's signing fields one for one into a PayReq and sends it through the
     * shared App.api. A null response leaves every copied field null, and timestamp is turned into
     * the String the request expects.
     */
    private fun pay(response: BaseResponse?) {
        val api = App.api
        val req = PayReq()
        req.appId = "YOUR_WECHAT_APP_ID"
        req.partnerId = response?.partnerid
        req.prepayId = response?.prepayId
        req.packageValue = response?.packageS
        req.nonceStr = response?.noncestr
        req.timeStamp = response?.timestamp?.toString()
        req.sign = response?.sign
        api.sendReq(req)
    }
}
