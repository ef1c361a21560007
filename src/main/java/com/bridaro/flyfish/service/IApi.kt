/*
 * Retrofit interface for the account, payment and config calls. Every method POSTs its JSON body
 * to the root path, so only the body tells the calls apart, and each method returns an RxJava
 * Single.
 */
package com.bridaro.flyfish.service

import com.bridaro.flyfish.entity.BaseResponse
import com.bridaro.flyfish.entity.ConfigInfo
import com.bridaro.flyfish.entity.Pays
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface IApi {
    @POST("/")
    fun trade(@Body req: TradeReq): Single<BaseResponse>

    @POST("/")
    fun pays(@Body req: CommonReq): Single<Pays>

    /**
     * Connection:close stops OkHttp from reusing this connection after the login call.
     */
    @Headers("Connection:close")
    @POST("/")
    fun login(@Body req: LoginReq): Single<BaseResponse>

    @POST("/")
    fun payUrl(@Body req: PayReq): Single<BaseResponse>

    @POST("/")
    fun config(@Body req: CommonReq): Single<ConfigInfo>

    @POST("/")
    fun inviteList(@Body req: CommonReq): Single<BaseResponse>
}
