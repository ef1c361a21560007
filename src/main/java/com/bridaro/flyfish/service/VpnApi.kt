/*
 * Suspend Retrofit calls for connection setup and connection checks. Both POST to the root path
 * and parse the JSON reply into VpnConfig or VpnInfo.
 */
package com.bridaro.flyfish.service

import com.bridaro.flyfish.entity.VpnConfig
import com.bridaro.flyfish.entity.VpnInfo
import retrofit2.http.Body
import retrofit2.http.POST

interface VpnApi {

    @POST("/")
    suspend fun checkCon(@Body req: CheckConReq): VpnInfo

    @POST("/")
    suspend fun initCon(@Body req: InitConReq): VpnConfig

}
