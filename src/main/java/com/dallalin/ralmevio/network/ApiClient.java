package com.dallalin.ralmevio.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
  private static volatile ApiClient instance;
  private Retrofit retrofit;
  private PetApi petApi;

  /**
   * Double-checked locking: volatile keeps other threads from seeing a half-built client, and the
   * lock is taken only while instance is null.
   */
  public static ApiClient getInstance() {
    if (instance == null) {
      synchronized (ApiClient.class) {
        if (instance == null)
          instance = new ApiClient();
      }
    }
    return instance;
  }

  private ApiClient() {
    Gson gson = new GsonBuilder()
        .setDateFormat("yyyy-MM-dd HH:mm:ss")
        .create();

    // Relative paths in PetApi resolve against this base, which needs its trailing slash. The
    // system property ralmevio.api points the app at another pet server.
    retrofit = new Retrofit.Builder()
        .baseUrl(System.getProperty("ralmevio.api", "https://api.petapp.example/pet/api/"))
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build();

    petApi = retrofit.create(PetApi.class);
  }

  public PetApi getPetApi() {
    return this.petApi;
  }
}
