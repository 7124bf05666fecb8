/*
 * Retrofit interface with one call that posts a ready-made JSON string to any URL and emits the
 * reply body as a string.
 */
package com.norvatix.snowjun.readviewlibrary.view_model;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * 阅读库自己的请求：JSON 字符串 POST 到给定地址（相对地址按应用配置的 base url），返回原始字符串。
 */
public interface ReadApi {

    /** 目录（与 BookService.bookCatalog 同一个接口）。 */
    String URL_BOOK_CATALOG = "index/index/bookCatalog1";

    @Headers("Content-Type:application/json")
    @POST
    Observable<String> post(@Url String url, @Body String body);
}
