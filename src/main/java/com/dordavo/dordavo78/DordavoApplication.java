package com.dordavo.dordavo78;

import android.app.Application;

import com.dordavo.dordavo78.network.ApiClient;

/**
 * Gives ApiClient the application context its token interceptor reads TokenStore with.
 */
public class DordavoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ApiClient.init(this);
    }
}
