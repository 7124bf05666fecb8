/*
 * Retrofit interface listing the bookstore server calls, where each method returns an RxJava
 * Observable that emits the raw response body as a String. No request is sent until that
 * Observable is subscribed. Most calls POST a JSON text body under an explicit Content-Type
 * header, and three use GET with query parameters. userDataChange sends multipart parts without
 * that header, and bookWarehouseList takes its target URL at call time through @Url. The paths are
 * full URLs from CommenUrl, which Retrofit uses as given instead of joining them to the base URL.
 * Sending and receiving plain Strings needs a String-capable converter and an RxJava call adapter
 * on the Retrofit instance.
 */
package com.dranotec.snowjun.bookstore.book_base

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

/**
 *
 * 说明:请求接口
 *
 */
interface BookService {
    //手机验证码
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_USER_CODE)
    fun userValidate(@Body body: String): Observable<String>

    //用户登录
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_USER_LOGIN)
    fun userLogin(@Body body: String): Observable<String>

    //绑定手机号
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_BIND_PHONE)
    fun bindPhone(@Body body: String): Observable<String>

    //其他渠道登录
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_LOGIN_OTHER)
    fun sendOtherInfo(@Body body: String): Observable<String>

    //发送推送信息
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_PUSH_MSG)
    fun pushMessage(@Body body: String): Observable<String>

    //阅读页推荐
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_READ_PAGE_RECOMMEND)
    fun getReadPageRecommend(@Body body: String): Observable<String>

    //商城书籍目录
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_BOOK_CATALOG)
    fun bookCatalog(@Body body: String): Observable<String>

    //商城书籍详情
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_BOOK_DETAIL)
    fun bookData(@Body body: String): Observable<String>

    //书架推荐
    @GET(CommenUrl.URL_BOOK_SHELF_RECOMMEND)
    fun bookShelfRecomend(@Query("channel") channel: String): Observable<String>

    //商城列表刷新
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_BOOK_STORE_REFRESH)
    fun bookRecommend(@Body body: String): Observable<String>

    //商城列表书籍
    @Headers("Content-Type:application/json")
    @POST
    fun bookWarehouseList(@Url url: String, @Body body: String): Observable<String>

    //搜索书单推荐
    @GET(CommenUrl.URL_SEARCH_RECOMMEND)
    fun bookSearchRecommend(@Query("channel") channel: String): Observable<String>

    //搜索书籍
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_SEARCH)
    fun bookSearch(@Body body: String): Observable<String>

    //阿里支付
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_ALIPAY)
    fun getAlipay(@Body body: String): Observable<String>

    //微信支付
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_WECHATPAY)
    fun getWechatpay(@Body body: String): Observable<String>

    //检查版本
    @GET(CommenUrl.URL_VERSION)
    fun checkVersion(@Query("versionCode") versionCode: Int, @Query("channel") channel: String): Observable<String>

    //推广页统计
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_COMMEN_TAG)
    fun pushCommenTag(@Body body: String): Observable<String>

    //推送收藏信息
    @POST(CommenUrl.URL_PUSH_COLLECTION)
    @Headers("Content-Type:application/json")
    fun sendPushCollectionInfo(@Body body: String): Observable<String>

    //用户修改信息
    @Multipart
    @POST(CommenUrl.URL_USER_CHANGE)
    fun userDataChange(@Part partList: List<MultipartBody.Part>): Observable<String>

    //用户余额
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_USER_BALANCE)
    fun userBalance(@Body body: String): Observable<String>
    ///整本消费
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_CONSUMPTION_BOOK)
    fun consumptionWithBook(@Body body: String): Observable<String>

    //单章消费
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_CONSUMPTION_CHAPTER)
    fun consumptionWithChapter(@Body body: String): Observable<String>

    //充值记录
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_ERCHARGE_RECORD)
    fun getErchargeRecord(@Body body: String): Observable<String>

    //签到接口
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_SIGN_IN)
    fun getSignIn(@Body body: String): Observable<String>

    /**
     * Posts a JSON body to URL_BOOK_STORE, which holds the same string as URL_BASE, so this
     * request goes to the server root rather than to a named path. Like the other calls, it hands
     * the reply back unparsed as a String.
     */
    @Headers("Content-Type:application/json")
    @POST(CommenUrl.URL_BOOK_STORE)
    fun bookChapters(@Body body: String): Observable<String>

}
