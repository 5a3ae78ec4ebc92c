package com.dallalin.ralmevio.network;

import a.a.f_2;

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
  f_2<ShopResponse> fetchModelList();

  @GET("login")
  f_2<LoginResponse> loginWithToken(@Query("token") String token);

  @GET
  @Streaming
  f_2<ResponseBody> downloadRange(
      @Header("RANGE") String range,
      @Url String url
  );
}
