package com.dortavo.pricecheker.HTTP;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;

// A callback whose failure is only logged: the caller keeps what it shows
public abstract class MyCallback implements Callback {
    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("MyCallback", "request failed: " + call.request().url(), e);
    }
}
