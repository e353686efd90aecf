/*
 * Retrofit interface whose calls each return an RxJava 1 Observable of a BaseResponse wrapping the
 * typed payload, run through the client that RetrofitHelper builds. Two boolean header flags steer
 * that client's interceptor: notoken set to true skips adding the stored token, and isSign set to
 * true makes it add a timestamp and a sign header.
 */
package com.telveza.vrhouse.capture.network;

import com.telveza.vrhouse.capture.network.bean.AccessBean;
import com.telveza.vrhouse.capture.network.bean.BalanceBean;
import com.telveza.vrhouse.capture.network.bean.HouseBean;
import com.telveza.vrhouse.capture.network.bean.HouseListBean;
import com.telveza.vrhouse.capture.network.bean.HouseTaskBean;
import com.telveza.vrhouse.capture.network.bean.UserInfoBean;

import java.util.List;
import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public interface KanFangApi {

    @GET("v1/user/GetAccessToken")
    Observable<BaseResponse<AccessBean>> getAccessToken(@Header("notoken") boolean notoken, @Query("authKey") String authKey, @Query("authValue") String authValue, @Query("clientEdtion") String clientEdtion);

    /**
     * Sends the token explicitly and sets notoken, so the interceptor does not also append the
     * stored token as a second Authorization header.
     */
    @GET("v1/user/RefreshToken")
    Observable<BaseResponse<AccessBean>> getRefreshToken(@Header("notoken") boolean notoken, @Header("Authorization") String token);

    @GET("v2/user/GetUserInfo")
    Observable<BaseResponse<UserInfoBean>> getUserInfo();

    @GET("v2/user/GetUserBalance")
    Observable<BaseResponse<List<BalanceBean>>> getUserBalance();

    @GET("v1/HouseTask/GetHouseTaskList")
    Observable<BaseResponse<List<HouseListBean>>> getHouseTaskList(@Query("userId") String userId,@Query("page") int page,@Query("pageSize") int pageSize);

    @GET("v1/HouseTask/GetHouseTaskById")
    Observable<BaseResponse<HouseTaskBean>> getHouseTaskById(@Query("id") String id);

    /**
     * Signed form post; the interceptor casts a signed POST body to FormBody, which holds here
     * because of FormUrlEncoded.
     */
    @FormUrlEncoded
    @POST("v1/HouseTask/NewHouseTask")
    Observable<BaseResponse<HouseBean>> createHouseTask(@Header("isSign") boolean isSign, @FieldMap Map<String, String> fields);

    /**
     * The full URL passed in overrides the base URL, and the call is signed the same way as
     * createHouseTask.
     */
    @FormUrlEncoded
    @POST
    Observable<BaseResponse<AccessBean>> testHttp(@Url String url, @Header("isSign") boolean isSign, @FieldMap Map<String, String> fields);
}
