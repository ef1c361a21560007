/*
 * Holds connection state: it refreshes the user and IP info, loads config, logs out, and fetches a
 * VPN configuration while isConnecting reports that the fetch is running. The Rx calls share the
 * single disposable slot. initConnect instead runs as a coroutine in viewModelScope, which is
 * cancelled with the view model and is not covered by cancel().
 */
package com.bridaro.flyfish.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.bridaro.flyfish.entity.ConfigInfo
import com.bridaro.flyfish.entity.IpInfo
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.entity.VpnConfig
import com.bridaro.flyfish.repository.IBusinessRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.launch

class StatusViewModel(private val businessRepository: IBusinessRepository) : BaseViewModel() {

    private val user = MutableLiveData<UserInfo?>()
    private val isConnecting: MutableLiveData<Boolean> = MutableLiveData()
    private val ipInfo = MutableLiveData<IpInfo?>()
    private val vpnConfig = MutableLiveData<VpnConfig>()
    private val configInfo = MutableLiveData<ConfigInfo>()

    /**
     * Returned as MutableLiveData, so callers can also set the connecting flag.
     */
    fun isConnecting(): MutableLiveData<Boolean> {
        return isConnecting
    }

    fun user(): LiveData<UserInfo?> {
        return user
    }

    fun vpnConfig(): LiveData<VpnConfig> {
        return vpnConfig
    }

    fun config(): LiveData<ConfigInfo> {
        return configInfo
    }

    fun refreshInfo() {
        disposable = businessRepository.refreshInfo().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    user.postValue(it?.user)
                    ipInfo.postValue(it?.ipinfo)
                }, {
                    // A failed refresh posts a null user instead of reporting through error().
                    user.postValue(null)
                })
    }

    fun logout() {
        disposable = businessRepository.logout().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({}, {
                    onError(it)
                })
    }

    fun fetchConfig() {
        disposable = businessRepository.fetchConfig().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    configInfo.postValue(it)
                }, {
                    onError(it)
                })
    }

    fun initConnect() {
        isConnecting.postValue(true)
        viewModelScope.launch {
            try {
                vpnConfig.postValue(businessRepository.initCon())
            } catch (e: Exception) {
                onError(e)
            } finally {
                // Runs after both success and failure, so the flag goes back to false once initCon
                // returns or throws.
                isConnecting.postValue(false)
            }
        }
    }
}
