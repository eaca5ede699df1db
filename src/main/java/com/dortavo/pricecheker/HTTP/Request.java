/*
 * Sends HTTP calls through one shared OkHttpClient and queues each one, so the call runs off the
 * calling thread. The GET overload that takes a Context reads the whole body into memory, closes
 * the original response and hands the copy to a MyCallback on the main thread. The plain GET and
 * POST call their Callback on OkHttp's own threads. showConnectionFailerDialog posts an alert with
 * the error text to the UI thread, so OkHttp's callback threads can call it.
 */
package com.dortavo.pricecheker.HTTP;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Request {

    /**
     * One client for all calls, so they share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static void GET(String url, Callback callback) throws IOException {
        client.newCall(new okhttp3.Request.Builder().url(url).build()).enqueue(callback);
    }

    // The answer reaches the callback on the main thread, its body already read
    public static void GET(Context context, String url, final MyCallback callback) throws IOException {
        // Posting to this handler moves the callback's work onto the context's main looper, the UI
        // thread.
        final Handler main = new Handler(context.getMainLooper());
        GET(url, new Callback() {
            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // peekBody(Long.MAX_VALUE) copies the whole body into memory, so the copy can
                // still be read after the next line closes the response.
                final Response read = response.newBuilder().body(response.peekBody(Long.MAX_VALUE)).build();
                // Closing here frees the connection before the main thread gets the copy.
                response.close();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onResponse(call, read);
                        } catch (IOException e) {
                            // An IOException thrown by the caller's own onResponse goes to its
                            // onFailure, which still runs on the main thread.
                            callback.onFailure(call, e);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures are passed on from OkHttp's thread, not from the main thread.
                callback.onFailure(call, e);
            }
        });
    }

    public static void POST(Context context, String url, String json, Callback callback) throws IOException {
        // The JSON string is sent as a UTF-8 body with the content type set in JSON above.
        client.newCall(new okhttp3.Request.Builder().url(url).post(RequestBody.create(json, JSON)).build())
                .enqueue(callback);
    }

    public static void showConnectionFailerDialog(final Activity activity, final IOException e,
                                                  final DialogInterface.OnClickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle("فشل الاتصال بالسيرفر")
                        .setMessage(e.getMessage())
                        .setPositiveButton(android.R.string.ok, listener)
                        .show();
            }
        });
    }
}
