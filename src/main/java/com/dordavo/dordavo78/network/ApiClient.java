package com.dordavo.dordavo78.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dordavo.dordavo78.data.TokenStore;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit instance for every API interface. Each request carries "Authorization: Bearer
 * <token>" when TokenStore holds a token. The base URL is the setting dordavo.api.url.
 */
public class ApiClient {

    private static Context appContext;
    private static Retrofit retrofit;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static synchronized Retrofit retrofit() {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        // The token is read on every request, so a login or logout takes effect at once.
                        String token = appContext != null ? TokenStore.getAccessToken(appContext) : null;
                        if (token != null) {
                            request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                        }
                        return chain.proceed(request);
                    })
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("dordavo.api.url", "https://api.roadassist.example/"))
                    .client(client)
                    // Every screen touches its views in the callbacks, so they run on the main thread.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static AuthApi auth() { return retrofit().create(AuthApi.class); }
    public static ChatApi chat() { return retrofit().create(ChatApi.class); }
    public static OrdersApi orders() { return retrofit().create(OrdersApi.class); }
    public static ServiceApi services() { return retrofit().create(ServiceApi.class); }
    public static UserApi user() { return retrofit().create(UserApi.class); }
}
