/*
 * Builds one shared OkHttp client whose single interceptor authenticates, signs and normalizes
 * every call, and creates Retrofit services over it. Each constructor call rebuilds the static
 * client, and getApiService makes a fresh Retrofit on each call. The interceptor adds the stored
 * token unless notoken is "true", signs when isSign is "true", sends the request, then rewrites
 * any reply whose state is not 200 so that its payload is null and its state is a whole number.
 */
package com.telveza.vrhouse.capture.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telveza.vrhouse.capture.utils.MathUtil;
import com.telveza.vrhouse.capture.utils.SPUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitHelper {

    /**
     * Shared by all instances; each new helper replaces it with a newly built client.
     */
    private static OkHttpClient okHttpClient;

    public RetrofitHelper() {
        initOkHttp();
    }

    private static void initOkHttp() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Gson gson = new Gson();
            if (!"true".equals(request.header("notoken"))) {
                //未标记notoken的请求添加验证
                request = request.newBuilder()
                        .addHeader("Authorization", SPUtil.getString(Constants.USER_TOKEN))
                        .header("Cache-Control", "public, max-age=" + 0)
                        .removeHeader("Pragma")
                        .method(request.method(), request.body()).build();
            }

            if ("true".equals(request.header("isSign"))) {
                StringBuilder signSb = new StringBuilder();
                // The signature text starts with the stored token's second dot-separated segment,
                // so the token must contain at least one dot.
                signSb.append(SPUtil.getString(Constants.USER_TOKEN).split("\\.")[1]);
                //check对应请求的方法
                if ("POST".equals(request.method())) {
                    // Only form bodies work for signed POSTs; any other body type fails this cast.
                    FormBody formBody = (FormBody) request.body();
                    // Keys stay URL-encoded, so the sort order follows the encoded names; a
                    // repeated name keeps only its last value.
                    Map<String, String> formMap = new HashMap<>();
                    for (int i = 0; i < formBody.size(); i++) {
                        formMap.put(formBody.encodedName(i), formBody.encodedValue(i));
                    }
                    List<String> allTags = new ArrayList<>(formMap.keySet());
                    //排序
                    Collections.sort(allTags);
                    //组装
                    for (String tag : allTags) {
                        //Value需要URLDecoder解码
                        signSb.append(URLDecoder.decode(formMap.get(tag), "UTF-8"));
                    }
                } else {
                    // Other methods sign the query string; queryParameter gives the first value of
                    // a repeated name, already decoded.
                    List<String> allTags = new ArrayList<>(request.url().queryParameterNames());
                    Collections.sort(allTags);
                    for (String tag : allTags) {
                        signSb.append(request.url().queryParameter(tag));
                    }
                }
                // Only values are joined, not names: with token segment X, parameters b=2 and a=1,
                // and time T, the text passed to getMd5 is "X12T", and the same T goes out in the
                // timestamp header.
                long currentTime = System.currentTimeMillis();
                String md5 = MathUtil.getMd5(signSb.append(currentTime).toString());

                //签名请求添加时间戳和签名
                request = request.newBuilder().addHeader("timestamp", "" + currentTime)
                        .addHeader("sign", md5)
                        .header("Cache-Control", "public, max-age=" + 0)
                        .removeHeader("isSign")
                        .removeHeader("Pragma")
                        .method(request.method(), request.body()).build();
            }

            Response response = chain.proceed(request);
            // string() consumes the body, so the reply is rebuilt below from recvStr.
            String recvStr = response.body().string();
            try {
                Map<String, Object> returnObj = gson.fromJson(recvStr, new TypeToken<Map<String, Object>>() {
                }.getType());
                // Gson reads JSON numbers in an untyped map as Double, hence the casts; a missing
                // state, an empty or non-object body, or any parse failure lands in the catch, and
                // the text then passes through unchanged.
                if ((double) returnObj.get("state") != 200) {
                    returnObj.put("payload", null);
                    // Written back whole, or a state 401 would come back as "401.0".
                    returnObj.put("state", (long) (double) returnObj.get("state"));
                    recvStr = gson.toJson(returnObj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copies every field of the original reply except the body, which now carries recvStr
            // under the original content type.
            return new Response.Builder()
                    .body(ResponseBody.create(response.body().contentType(), recvStr))
                    .sentRequestAtMillis(response.sentRequestAtMillis())
                    .headers(response.headers())
                    .cacheResponse(response.cacheResponse())
                    .code(response.code())
                    .handshake(response.handshake())
                    .message(response.message())
                    .networkResponse(response.networkResponse())
                    .priorResponse(response.priorResponse())
                    .protocol(response.protocol())
                    .receivedResponseAtMillis(response.receivedResponseAtMillis())
                    .request(response.request())
                    .build();
        });
        // Connecting waits up to 10 s and reading or writing up to 20 s; OkHttp may retry a
        // request whose connection failed.
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        okHttpClient = builder.build();
    }

    /**
     * The base URL comes from the vrhouse.webapi system property, else the default. Scalars is
     * registered first, so it converts String and primitive bodies, and every other type falls to
     * Gson.
     */
    public <T> T getApiService(Class<T> service) {
        Retrofit mRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("vrhouse.webapi", "https://webapi.vrcapture.example/"))
                .client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return mRetrofit.create(service);
    }

}
