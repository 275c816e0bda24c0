/*
 * Sets up one Retrofit client for the school helper backend and wraps its raw endpoints in methods
 * that add fixed parameters and update stored preferences. Every request goes through a lazily
 * built OkHttpClient whose cookie jar reads from and writes to a PersistentCookieStore, so cookies
 * set by the login response are sent with later calls. login stores the uid and credentials in
 * Preference when errno equals NET_RESULT_OK, logout clears them, and getEasemobInfo turns a
 * non-OK errno into an error. Password reset takes two calls in order: getVerifySMS returns an id
 * that resetPassword needs along with the received code.
 */
package net.caldara.schoolhelper.net

import android.os.Build
import io.reactivex.Observable
import java.util.Locale
import java.util.concurrent.TimeUnit
import net.caldara.schoolhelper.App
import net.caldara.schoolhelper.BuildConfig
import net.caldara.schoolhelper.END_POINT
import net.caldara.schoolhelper.NET_RESULT_OK
import net.caldara.schoolhelper.Preference
import net.caldara.schoolhelper.ResponseError
import net.caldara.schoolhelper.model.Contacts
import net.caldara.schoolhelper.model.EasemobUser
import net.caldara.schoolhelper.model.Result
import net.caldara.schoolhelper.model.User
import net.caldara.schoolhelper.model.VerifyCodeResult
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The underscore-prefixed methods are raw Retrofit endpoints, and callers use the companion
 * wrappers, which share one cookie-carrying client.
 */
interface APIService {
    /**
     * 登录请求
     */
    @POST("mapi/login")
    @FormUrlEncoded
    fun _login(@FieldMap map: Map<String, String>): Observable<Response<User>>

    @GET("mapi/logout")
    fun _logout(): Observable<Response<Result<Any>>>

    /**
     * 获取联系人！
     */
    @POST("api_videophone/getVisionContact")
    @FormUrlEncoded
    fun _getContacts(@Field("cmdbid") cmdb: String): Observable<Response<Result<Contacts>>>

    @POST("api_videophone/easemob")
    @FormUrlEncoded
    fun _getEasemobInfo(@Field("uid") uid: Long): Observable<Response<Result<EasemobUser>>>

    /**
     * 通过手机号获取验证码，返回验证码的id等
     */
    @GET("mapi/resetPasswordSMS")
    fun _getVerifySMS(@Query("mobile")mobile:String): Observable<Response<VerifyCodeResult>>

    /**
     *  重置密码 传入3个参数，分别是验证码的id，接收的验证码，和重置后的密码
     */
    @POST("mapi/resetPassword")
    @FormUrlEncoded
    fun _resetPassword(@Field("id")smsId:String,@Field("code")smsCode: String,@Field("newPassword")password: String):Observable<Response<Result<Any>>>


    object Factory {
        // Relative paths such as "mapi/login" are resolved against END_POINT, and Gson maps each
        // JSON body onto the declared model type.
        fun createService(client: OkHttpClient): APIService {
            val retrofit = Retrofit.Builder()
                    .baseUrl(END_POINT)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
            return retrofit.create(APIService::class.java)
        }
    }

    companion object {
        /**
         * The service is created on first use, which also creates the client and, through it, the
         * cookie store.
         */
        private val instance: APIService by lazy { Factory.createService(client) }
        val cookieStore: PersistentCookieStore by lazy { PersistentCookieStore(App.applicationContext) }
        internal val client: OkHttpClient by lazy {
            val builder = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
            val logger = HttpLoggingInterceptor()
            logger.level = HttpLoggingInterceptor.Level.NONE
            // Without this cookie jar each call would go out without the cookies from earlier
            // responses.
            builder.addInterceptor(logger).cookieJar(
                    object : CookieJar {
                        override fun loadForRequest(url: HttpUrl?): MutableList<Cookie> {
                            // A null url gets an empty list, and the result is always copied into
                            // a new mutable list as the interface requires.
                            return (url?.let {
                                cookieStore.get(it)
                            } ?: ArrayList<Cookie>()).toMutableList()
                        }

                        override fun saveFromResponse(url: HttpUrl?, cookies: MutableList<Cookie>?) {
                            // Cookies are stored only when both the url and the list are non-null,
                            // one add call per cookie.
                            cookies?.let {
                                url?.apply {
                                    it.forEach {
                                        cookieStore.add(this, it)
                                    }
                                }
                            }
                        }
                    }
            ).build()
        }

        private val APP_PLATFORM = "android_school_helper"
        private val DEVICE_TYPE = "android"
        /**
         * Builds the form from device, app, locale and channel data plus the credentials;
         * first_login is always sent as "1".
         */
        fun login(username: String, passwd: String): Observable<Response<User>> {
            val map = mutableMapOf<String,String>()
            map.put("app_platform", APP_PLATFORM)
            val packageInfo = App.applicationContext.packageManager.getPackageInfo(App.applicationContext.packageName, 0)
            map.put("app_version", packageInfo.versionName)
            map.put("device_type", DEVICE_TYPE)
            map.put("device_version", Build.VERSION.RELEASE)
            map.put("username",username)
            map.put("password",passwd)
            map.put("first_login",1.toString())
            // Only a Chinese locale gives "zh-cn", so "zh" maps to "zh-cn" while "en" or "fr" map
            // to "english".
            map.put("language", if (Locale.getDefault().language == "zh") "zh-cn" else "english")
            map.put("deviceId", Preference.device_id)
            map.put("deviceManuf", Build.MANUFACTURER)
            map.put("deviceModel", Build.MODEL)
            map.put("channelType", BuildConfig.CHANNEL_ID.toString())
            return instance._login(map).flatMap {
                // A missing body makes checkNotNull throw inside flatMap, which reaches the
                // subscriber as an error instead of a response.
                checkNotNull(it.body()).let {
                    if (it.errno == NET_RESULT_OK){
                        // uid, username and password are saved only on NET_RESULT_OK, and the
                        // response is passed on unchanged whatever errno is.
                        Preference.current_uid = it.uid
                        Preference.username = username
                        Preference.password = passwd
                    }
                }
                Observable.just(it)
            }
        }
        fun logout(): Observable<Response<Result<Any>>> {
            // Local session data is cleared for any response emitted, without checking its body or
            // status, while the username is kept.
            return instance._logout().flatMap {
                Preference.current_uid = 0
                Preference.password = ""
                Preference.profile = null
                Observable.just(it)
            }
        }
        fun getContacts():Observable<Response<Result<Contacts>>>{
            // The contact list is always requested with cmdbid "-1".
            return instance._getContacts("-1")
        }
        fun getEasemobInfo(uid: Long,needPwd: Boolean): Observable<Response<Result<EasemobUser>>> {
            // Unlike getContacts, a non-OK errno turns into a ResponseError, so subscribers only
            // receive successful results in onNext.
            return instance._getEasemobInfo(uid).flatMap {
                val result = checkNotNull(it.body())
                if (result.errno == NET_RESULT_OK){
                    Observable.just(it)
                }else{
                    Observable.error(ResponseError("获取环信信息失败"))
                }
            }
        }
        fun getVerifySMS(mobile: String): Observable<Response<VerifyCodeResult>> {
            // Keep the id from the returned VerifyCodeResult, because resetPassword needs it as
            // smsId.
            return instance._getVerifySMS(mobile)
        }
        fun resetPassword(smsId:String,smsCode:String,password:String):Observable<Response<Result<Any>>>{
            return instance._resetPassword(smsId,smsCode,password)
        }
    }
}
