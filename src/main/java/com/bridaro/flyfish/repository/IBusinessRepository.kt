/*
 * Contract for the app's account, billing, config and VPN connection calls. Network calls return
 * RxJava Single or Completable, while initCon and checkCon are suspend functions for coroutines.
 * getRegion and privateKey answer synchronously from state the implementation holds, so getRegion
 * depends on getConfig having completed.
 */
package com.bridaro.flyfish.repository

import com.bridaro.flyfish.entity.BaseResponse
import com.bridaro.flyfish.entity.ConfigInfo
import com.bridaro.flyfish.entity.InviteInfo
import com.bridaro.flyfish.entity.Pays
import com.bridaro.flyfish.entity.Region
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.entity.VpnConfig
import com.bridaro.flyfish.entity.VpnInfo
import io.reactivex.Completable
import io.reactivex.Single

interface IBusinessRepository {
    fun sendCode(user: String): Single<Boolean?>
    fun login(user: String, code: String): Single<UserInfo>
    fun simLogin(user: String): Single<UserInfo>
    fun autoLogin(): Single<UserInfo>
    fun inviteList(): Single<List<InviteInfo>?>
    fun mineInfo(): Single<UserInfo>
    fun refreshInfo(): Single<BaseResponse>
    fun pays(): Single<Pays>
    /**
     * Completes once regions are cached for getRegion; it emits no data itself.
     */
    fun getConfig(): Completable
    fun getRegion():List<Region>?
    fun payUrl(mons: Int): Single<BaseResponse>
    fun trade(trade: String): Single<BaseResponse>
    fun fetchConfig(): Single<ConfigInfo?>
    fun logout(): Completable
    suspend fun initCon():VpnConfig
    suspend fun checkCon():VpnInfo
    fun privateKey():String?
}
