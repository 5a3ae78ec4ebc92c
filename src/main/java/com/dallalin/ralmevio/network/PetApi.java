/*
 * Declares the pet server's Retrofit endpoints as RxJava Observables. The first two resolve
 * against ApiClient's base URL, while downloadRange takes a full URL plus a Range header and
 * streams its body instead of buffering it.
 */
package com.dallalin.ralmevio.network;

import io.reactivex.Observable;

import com.dallalin.ralmevio.config.model.LoginResponse;
import com.dallalin.ralmevio.config.model.ShopResponse;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface PetApi {
  @GET("app")
  Observable<ShopResponse> fetchModelList();

  @GET("login")
  Observable<LoginResponse> loginWithToken(@Query("token") String token);

  @GET
  @Streaming
  Observable<ResponseBody> downloadRange(
      @Header("RANGE") String range,
      @Url String url
  );
}
