/*
 * Wraps the account, billing, config and VPN connection calls of two API interfaces, and keeps the
 * signed-in user both in memory and in shared preferences. The login-style calls (login, simLogin,
 * autoLogin, refreshInfo) store the returned user through saveUserInfo. Most later requests read
 * mUserInfo for the user name and secret, so they should run after one of those succeeds; before
 * that they send nulls. Every network Rx call passes through applyCommon, which subscribes on the
 * IO scheduler and turns upstream errors into BusinessException via getAPIException. Each request
 * also carries device() as its device type.
 */
package com.bridaro.flyfish.repository

import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import com.google.gson.stream.MalformedJsonException
import com.bridaro.flyfish.R
import com.bridaro.flyfish.entity.BaseResponse
import com.bridaro.flyfish.entity.ConfigInfo
import com.bridaro.flyfish.entity.InviteInfo
import com.bridaro.flyfish.entity.Pays
import com.bridaro.flyfish.entity.Region
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.entity.VpnConfig
import com.bridaro.flyfish.entity.VpnInfo
import com.bridaro.flyfish.service.APIException
import com.bridaro.flyfish.service.ApiAction
import com.bridaro.flyfish.service.CheckConReq
import com.bridaro.flyfish.service.CommonReq
import com.bridaro.flyfish.service.IApi
import com.bridaro.flyfish.service.InitConReq
import com.bridaro.flyfish.service.LoginReq
import com.bridaro.flyfish.service.PayReq
import com.bridaro.flyfish.service.TradeReq
import com.bridaro.flyfish.service.VpnApi
import com.bridaro.flyfish.util.RSAUtils
import com.bridaro.flyfish.util.SharedPreferenceUtil
import com.bridaro.flyfish.util.UUIDUtil
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import timber.log.Timber

class BusinessRepository(
    private val api: IApi,
    private val vpnApi: VpnApi,
    private val context: Context
) : IBusinessRepository {
    /**
     * Cached signed-in user: set by saveUserInfo, cleared by clearUserInfo, and null until a login
     * succeeds, so requests made before then send a null user and secret.
     */
    private var mUserInfo: UserInfo?=null
    /**
     * Filled only as a side effect of getConfig; getRegion returns null until that call completes.
     */
    private var regions:List<Region>?=null
    /**
     * Device id sent with initCon and checkCon, read once when the repository is constructed.
     */
    private var uuid: String = UUIDUtil.getDeviceId(context)
    /**
     * Built once per repository instance; only its "privateKey" entry is read, by privateKey().
     */
    private var keyMap= RSAUtils.createKeys(1024)
    /**
     * Yields the response's ok flag and saves nothing; the session is stored only when login later
     * succeeds with the code.
     */
    override fun sendCode(user: String): Single<Boolean?> =
        api.login(LoginReq(user, ApiAction.sendcode.name, null, null,device()))
            .compose(applyCommon())
            .map { it?.ok }

    /**
     * The map runs after applyCommon, so a response without a user fails with a bare APIException
     * carrying the server msg rather than a BusinessException, and only a successful result is
     * saved.
     */
    override fun login(user: String, code: String): Single<UserInfo> =
        api.login(LoginReq(user, ApiAction.signin.name, code, null,device()))
            .compose(applyCommon())
            .map { it?.user?: throw APIException(it?.msg) }
            .doOnSuccess { saveUserInfo(it) }

    /**
     * Same flow as login, but with the simsignin action and no code.
     */
    override fun simLogin(user: String): Single<UserInfo> =
        api.login(LoginReq(user, ApiAction.simsignin.name, null, null,device()))
            .compose(applyCommon())
            .map { it?.user?: throw APIException(it?.msg) }
            .doOnSuccess { saveUserInfo(it) }

    /**
     * Signs in again with the user and secret saved by an earlier saveUserInfo; if either is
     * missing or empty, it fails at once without a network call.
     */
    override fun autoLogin(): Single<UserInfo> {
        val user = SharedPreferenceUtil.get(SP_LOGIN, KEY_USER, context) as String?
        val secret = SharedPreferenceUtil.get(SP_LOGIN, KEY_SECRET, context) as String?
        return if (TextUtils.isEmpty(user) || TextUtils.isEmpty(secret)) {
            Single.error(APIException("no secret key"))
        } else api.login(LoginReq(user, ApiAction.signin.name, null, secret,device()))
            .compose(applyCommon())
            .map { it?.user?: throw APIException(it?.msg) }
            .doOnSuccess { saveUserInfo(it) }
    }

    /**
     * Writes memory and preferences together so that autoLogin can restore the session on the next
     * launch.
     */
    private fun saveUserInfo(info: UserInfo) {
        mUserInfo = info
        SharedPreferenceUtil.save(SP_LOGIN, KEY_USER, info.user, context)
        SharedPreferenceUtil.save(SP_LOGIN, KEY_SECRET, info.secret, context)
    }

    private fun clearUserInfo() {
        mUserInfo = null
        SharedPreferenceUtil.remove(SP_LOGIN, KEY_USER, context)
        SharedPreferenceUtil.remove(SP_LOGIN, KEY_SECRET, context)
    }

    override fun inviteList(): Single<List<InviteInfo>?> =
            api.inviteList(CommonReq(mUserInfo?.user, ApiAction.getinvitelist.name, null,device()))
                    .compose(applyCommon())
                    .map { it?.invites?: throw APIException(it?.msg) }

    /**
     * Serves the cached user only and makes no request; when nobody is signed in it fails with the
     * same "no secret key" error that autoLogin uses.
     */
    override fun mineInfo(): Single<UserInfo> =
            if (mUserInfo != null) {
                Single.just(mUserInfo)
            } else {
                Single.error(APIException("no secret key"))
            }

    /**
     * Signs in again with the cached secret and returns the raw response; the cache is updated
     * only when the response carries a user, and a response without one still succeeds.
     */
    override fun refreshInfo(): Single<BaseResponse> {
        val req = LoginReq(mUserInfo?.user, ApiAction.signin.name, null, mUserInfo?.secret,device())
        return api.login(req)
                .compose(applyCommon())
                .doOnSuccess { it?.user?.let { user -> saveUserInfo(user) } }
    }

    override fun pays(): Single<Pays> =
            api.pays(CommonReq(mUserInfo?.user, ApiAction.getpays.name, null,device()))
                    .compose(applyCommon())

    /**
     * Sends the same get-config request as fetchConfig, but keeps only the regions and stores them
     * before completing.
     */
    override fun getConfig(): Completable {
        return api.config(CommonReq(null, "get-config", null,device()))
        .compose(applyCommon()).map {
            regions=it.regions
        }.ignoreElement()
    }

    override fun getRegion(): List<Region>?= regions

    override fun payUrl(mons: Int): Single<BaseResponse> =
            api.payUrl(PayReq(mUserInfo?.user, ApiAction.genbill.name, mons,device()))
                    .compose(applyCommon())

    override fun trade(trade: String): Single<BaseResponse> =
            api.trade(TradeReq(mUserInfo?.user, ApiAction.getorder.name, trade,device()))
                    .compose(applyCommon())
    /**
     * Returns the config without touching the cached regions.
     */
    override fun fetchConfig(): Single<ConfigInfo?> =
            api.config(CommonReq(null, "get-config", null,device()))
                    .compose(applyCommon())

    /**
     * Local only: no server request is made, and clearing runs when the Completable is subscribed,
     * not when logout is called.
     */
    override fun logout(): Completable {
        return Completable.fromAction { clearUserInfo() }
    }

    /**
     * onErrorResumeNext wraps only the upstream, so operators a caller adds after compose, such as
     * the maps above, are not converted.
     */
    private fun <T> applyCommon(): SingleTransformer<T, T>? {
        return SingleTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io())
                    .onErrorResumeNext(io.reactivex.functions.Function {
                        Single.error(BusinessException(getAPIException(it)))
                    })
        }
    }

    // Turns a network or parse failure into an APIException carrying the server's error message
    internal fun getAPIException(exception: Throwable): APIException {
        exception.printStackTrace()
        // Gson's MalformedJsonException gets a fixed localized message; any other non-HTTP failure
        // keeps its own message and carries no codes.
        if (exception is MalformedJsonException) {
            return APIException(context.getString(R.string.server_error))
        } else if (exception !is HttpException) {
            return APIException(exception.message)
        }
        val code = exception.code()
        val body = exception.response()?.errorBody()
        var errorMsg = ""
        var errorCode = 0
        var msg = ""
        if (body != null) {
            // string() consumes the body stream, so it is read once here and the result is reused
            // for logging and parsing.
            val bodyString = body.string()
            Timber.e("errorBody:$bodyString")
            try {
                val json = JSONObject(bodyString)
                errorCode = json.optInt("code")
                errorMsg = json.optString("message")
                val data = json.optJSONObject("data")
                // optString yields an empty string when errorMessage is absent, but a missing data
                // object makes the whole body the message; for example, body {"code":7} gives
                // errorCode 7 and the message {"code":7}.
                msg = data?.optString("errorMessage") ?: bodyString
            } catch (e: JSONException) {
                e.printStackTrace()
                // A body that is not JSON drops the codes and returns the localized server error
                // followed by the exception message.
                return APIException(context.getString(R.string.server_error) + ":" + exception.message)
            }
        }
        // Precedence is the top-level message first, then msg; for example,
        // {"code":7,"message":"expired"} with status 401 gives APIException(401, 7, "expired").
        if (!TextUtils.isEmpty(errorMsg)) {
            return APIException(code, errorCode, errorMsg, exception)
        }
        if (TextUtils.isEmpty(msg)) {
            // Reached when neither "message" nor data.errorMessage gave text, e.g. a null error
            // body; the HTTP status line stands in as the message.
            return APIException(code, errorCode, exception.message, exception)
        }
        return APIException(code, errorCode, msg, exception)
    }

    /**
     * Compares the masked screen size class: large and xlarge screens report "pad", and normal and
     * small screens report "phone".
     */
    private fun device()=if(context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

        >= Configuration.SCREENLAYOUT_SIZE_LARGE){
        "pad"
    }else "phone"



    /**
     * An HTTP error is mapped as applyCommon maps it, so callers see its server error code (10010).
     */
    override suspend fun initCon(): VpnConfig {
        val req= InitConReq(ApiAction.initConnection.name,mUserInfo?.user,uuid,mUserInfo?.secret,device())
        // Only HttpException is converted; any other failure from the call is rethrown unchanged.
        return try { vpnApi.initCon(req) } catch (e: HttpException) { throw BusinessException(getAPIException(e)) }
    }

    override suspend fun checkCon(): VpnInfo {
        val req= CheckConReq(ApiAction.checkConnection.name,mUserInfo?.user,uuid,mUserInfo?.secret,device())
        // Unlike initCon, this catches nothing, so errors from vpnApi.checkCon reach the caller as
        // thrown.
        return vpnApi.checkCon(req)
    }

    /**
     * Returns null if the key map has no "privateKey" entry.
     */
    override fun privateKey(): String? {
      return keyMap["privateKey"]
    }

    companion object {
        private const val TAG = "BusinessRepository"
        private const val SP_LOGIN = "SP_LOGIN"
        private const val KEY_USER = "KEY_USER"
        private const val KEY_SECRET = "KEY_SECRET"
    }

}
