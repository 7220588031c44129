/*
 * Retrofit calls for sign-in and the VPN list: each takes its full URL per call, posts form fields
 * and returns the raw response body as a String Observable.
 */
package com.talsavan.requestHandler;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIService {

    @FormUrlEncoded
    @POST
    Observable<String> login(@Url String url, @Field("tag") String tag, @Field("pass") String pass,
                             @Field("udid") String udid, @Field("encoding") String encoding);

    @FormUrlEncoded
    @POST
    Observable<String> getVpnList(@Url String url, @Field("tag") String tag);
}
