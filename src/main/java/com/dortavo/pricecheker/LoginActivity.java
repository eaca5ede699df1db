/*
 * Handles sign-in for the app. On start it skips straight to MainActivity when a saved login
 * status exists. Otherwise it shows the login form, pings the server status endpoint, loads the
 * database list for the spinner and asks the server whether a newer app build exists. Pressing
 * login first checks server status: a reachable server gets the credentials posted in exchange for
 * a token, while an unreachable one falls back to comparing against the values cached by the last
 * successful server login. The database list is shared by the spinner and both login paths, Config
 * persists state between launches, and a numeric password guards the settings screen.
 */
package com.dortavo.pricecheker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.NetworkOnMainThreadException;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dortavo.pricecheker.HTTP.MyCallback;
import com.dortavo.pricecheker.HTTP.Request;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    EditText username, password;
    CheckBox save_login;
    Spinner spinner;
    TextView spinner_title, tv1,message;
    ImageView iv;
    /**
     * Backs the spinner adapter directly. It is first seeded from the cached comma list and then
     * replaced by the server's list, and the login paths store and compare spinner positions into
     * it.
     */
    List<String> database = new ArrayList<String>();
    ProgressDialog progress;
    int click_area_1 = 0;
    int click_area_2 = 0;
    /**
     * Server address read from Config. login re-reads it so that an address changed in settings is
     * used for the status check and login URLs.
     */
    public String IP;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bypass this activity is logged in
        int status = Config.getLoginStatus(this);
        // A positive stored status is written only after a login succeeds with the remember box
        // ticked, so those users go straight to MainActivity.
        if (status>0){
            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
            finish();
        }
        IP=Config.getIP(getBaseContext());
        // Designing the layout
        setContentView(R.layout.activity_login);
        username =  findViewById(R.id.username);
        password =  findViewById(R.id.password);
        save_login =  findViewById(R.id.save_login);
        spinner =  findViewById(R.id.spinner);
        spinner_title =  findViewById(R.id.spinner_title);
        tv1 =  findViewById(R.id.tv1);
        iv =  findViewById(R.id.imageView);
        message =  findViewById(R.id.message);

        // test the connection to the server
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = Config.getURL(this, Config.URL.SERVERSTATUS);

        message.setText("جاري محاوله الاتصال بالسيرفر");
        // This request only updates the status message. It does not gate login, which runs its own
        // status check.
        StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.GET,url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject resJson = new JSONObject(response);
                            // Only status 1 counts as connected; any other value, or a body that
                            // is not JSON, shows the no-connection text.
                            if (resJson.getInt("status") == 1){
                                message.setText("تم الااتصال بالسيرفر");
                                IP=Config.getIP(getBaseContext());
                            } else {
                                message.setText("لا يوجد اتصال مع السيرفر");

                            }
                        } catch (JSONException e){
                            message.setText("لا يوجد اتصال مع السيرفر");
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        message.setText("لا يوجد اتصال مع السيرفر");
                    }
                }
        ) {};
        queue.add(postRequest);

        // Both calls start asynchronous requests, so their results arrive later and either refill
        // the spinner or show an update dialog.
        getDataSource();
        chekVersion();

    }

    /**
     * Fills the spinner in two stages. It loads at once from the comma-separated list saved in
     * Config, then from the server's databases endpoint, whose JSON array of objects with a name
     * field replaces the list and is saved back in the same format.
     */
    public void getDataSource() {
        String data_source = Config.getDatasource_list(this.getBaseContext());
        // String.split drops trailing empty strings, so a saved value such as A,B, with its
        // trailing comma restores exactly the two names A and B.
        String[] data_source_vals = data_source.split(",");
        for (int i = 0;i<data_source_vals.length;i++) {
            database.add(data_source_vals[i]);
        }
        setDatasourceSpiner();
        String url = Config.getURL(this, Config.URL.databses);
        try {
            Request.GET(this, url, new MyCallback() {
                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                    String data_source= "";
                    try {
                        JSONArray json_arr = new JSONArray(response.body().string());
                        // Reached only after the body parsed as a JSON array, so a reply that is
                        // not an array leaves the cached names in place.
                        database.clear();
                        for (int i=0;i<json_arr.length();i++){
                            JSONObject elm = json_arr.getJSONObject(i);
                            database.add(elm.getString("name"));
                            // Each name is followed by a comma; for example, names Main and Store
                            // build Main,Store, which the split above reads back as two entries.
                            data_source+=elm.getString("name")+",";
                        }
                        setDatasourceSpiner();
                        Config.setDatasource_list(getBaseContext(),data_source);
                    } catch (NetworkOnMainThreadException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (NetworkOnMainThreadException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void setDatasourceSpiner(){
        final ArrayAdapter<String> dataspadapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, database);
        dataspadapter.setDropDownViewResource(R.layout.spinner);
        spinner.setAdapter(dataspadapter);
    }

    /**
     * Called by the login button. It shows a progress dialog that the chosen path later dismisses,
     * then asks the status endpoint which path to take: status 1 goes to serverLogin, while any
     * other status, an unparsable body or a failed request goes to localLogin.
     */
    public void login(View view){
        IP=Config.getIP(getBaseContext());
        progress = ProgressDialog.show(this, "تسجيل الدخول",
                "جاري تسجيل الدخول, يرجى الانتظار ...", true);

        final Callback statusCallback = new Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int status= jsonObject.getInt("status");
                    if (status==1){
                        serverLogin();
                    }else {
                        localLogin();
                    }
                } catch (JSONException e) {
                    localLogin();
                }
            }
            @Override
            public void onFailure(Call call, IOException e) {
                // This method is called when request fof failed
                localLogin();
            }

        };
        try {
            Request.GET(Config.getURL(this, IP, Config.URL.SERVERSTATUS),statusCallback);
        } catch (IOException e) {
            // If the status request cannot be issued at all, the server login is attempted
            // directly.
            serverLogin();
        }
    }

    /**
     * Posts username, password and the selected database name as JSON to the login endpoint. The
     * reply is read on the network callback thread and handled on the UI thread: a message key
     * means rejection, and otherwise the token and user data are stored and MainActivity opens.
     */
    public void serverLogin(){
        final JsonObject jsonData = new JsonObject();
        jsonData.addProperty("username", username.getText().toString());
        jsonData.addProperty("password", password.getText().toString());
        jsonData.addProperty("dbname", (String) spinner.getSelectedItem());
        try {
            Request.POST(this, Config.getURL(this, IP, Config.URL.LOGIN), jsonData.toString(), new Callback() {
                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    // The body is read here, off the main thread, and only the resulting string is
                    // handed to runOnUiThread.
                    final String myresponse = response.body().string();

                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject resJson = new JSONObject(myresponse);
                                // The server signals a rejected login by including message; its
                                // text is shown in a dialog and the password field is cleared.
                                if (resJson.has("message")){
                                    alert(resJson.getString("message"));
                                    password.setText("");
                                    password.setError("اسم المستخدم او كلمة المرور خطأ");
                                    progress.dismiss();
                                } else {
                                    JSONObject usr_obj = resJson.getJSONObject("user");
                                    // Saving the spinner position here is what later lets
                                    // localLogin accept the same database while the server is
                                    // unreachable.
                                    Config.setSelectedDatasource(getBaseContext(),spinner.getSelectedItemPosition());
                                    Config.setSelectedDatasourceN(getBaseContext(),database.get(spinner.getSelectedItemPosition()));
                                    Config.setUsername(getBaseContext(),username.getText().toString());
                                    Config.setPassword(getBaseContext(),password.getText().toString());
                                    // Token type and token are stored joined by a space; for
                                    // example, Bearer and abc123 become Bearer abc123.
                                    Config.setValue(getBaseContext(),"access_token",
                                            resJson.getString("token_type")+" "+resJson.getString("access_token"));

                                    Config.setUName(getBaseContext(),usr_obj.getString("name"));
                                    Config.setDeviceID(getBaseContext(),usr_obj.getString("id"));
                                    progress.dismiss();
                                    // Only a ticked box writes the status that onCreate checks
                                    // before skipping this screen.
                                    if (save_login.isChecked()){
                                        Config.setLoginStatus(getBaseContext(),1);
                                    }
                                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                    LoginActivity.this.startActivity(intent);
                                    finish();
                                }
                            } catch (JSONException err){
                                err.printStackTrace();
                                progress.dismiss();
                            }
                        }
                    });

                }
                @Override
                public void onFailure(Call call, IOException e) {
                    // This method is called when request fof failed
                    Request.showConnectionFailerDialog(LoginActivity.this, e,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            progress.dismiss();
                        }
                    });
                }
            });
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * Fallback used when the server is unreachable. It accepts the login only when the password,
     * the username and the spinner position all equal the values saved by the last successful
     * serverLogin.
     */
    public void localLogin(){
        String spswd = Config.getPassword(this);
        String suser = Config.getUsername(this);
        if (spswd.equals(password.getText().toString())&&suser.equals(username.getText().toString())&&Config.getSelectedDatasource(getBaseContext())==spinner.getSelectedItemPosition()){
            // User login okay
            if (save_login.isChecked()){
                Config.setLoginStatus(getBaseContext(),1);
                // The position already matched the stored one, so this mainly refreshes the stored
                // name from the current spinner item.
                Config.setSelectedDatasource(getBaseContext(),spinner.getSelectedItemPosition());
                Config.setSelectedDatasourceN(getBaseContext(),(String) spinner.getSelectedItem());
            }
            progress.dismiss();
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            // The rejection branch posts its UI changes to the main thread because this method is
            // also called from network callbacks.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                    password.setText("");
                    password.setError("كلمة المرور خطأ او لا يمكن الوصول للسيرفر");
                }
            });

        }


    }

    /**
     * Asks for a masked numeric password in a dialog. SettingsActivity opens only if the entry
     * equals Config.getSettingPassword; a wrong entry shows a toast and nothing else.
     */
    public void setting(View view){
        final EditText Password = new EditText(this);
        Password.setGravity(Gravity.CENTER);
        Password.setHint("Password");
        Password.setWidth(200);
        Password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        PasswordTransformationMethod passwordMask = new PasswordTransformationMethod();
        Password.setTransformationMethod(passwordMask);
        new AlertDialog.Builder(this)
                .setTitle("الدخول الى الاعدادات")
                .setMessage("يرجى ادخال كلمة المرور للدخول الى الاعدادات")
                .setView(Password)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String pass = Password.getText().toString();
                        if (pass.contentEquals(Config.getSettingPassword(getBaseContext()))){
                            Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getBaseContext(),"كلمة المرور غير صحيحة",Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();

    }

    /**
     * Shows msg in a dialog whose single button only closes it. It is used for the server's
     * rejection message.
     */
    public void alert(String msg){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("تفعيل التطبيق");
        dialog.setMessage(msg);
        dialog.setNegativeButton("موافق", null);
        dialog.show();
    }

    /**
     * Looks only at the interface named wlan0, ignoring case, and formats its hardware address as
     * upper-case hex pairs.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // An interface without a readable address yields an empty string rather than the
                // fallback below.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two hex digits plus a colon; for example, bytes 0x0A and
                    // 0x1B give 0A:1B:, and the trailing colon is then removed to leave 0A:1B.
                    mac.append(String.format("%02X:", b));
                }

                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
        }
        // Returned when no wlan0 interface exists or when listing the interfaces throws.
        return "02:00:00:00:00:00";
    }

    /**
     * Sends the installed build number from Config.getApkVersion as current_version to the update
     * endpoint. When the reply's new_version is true, a dialog shows app_version and offers
     * downloadApp. Request errors and malformed replies are ignored, so this check does not hold
     * up login.
     */
    public void chekVersion(){
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = Config.getURL(this, Config.URL.CHEKUPDATE) +"?current_version=" + Config.getApkVersion(this);
        Log.d("URL",url);
        StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.GET,url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject resJson = new JSONObject(response);
                            if (resJson.getBoolean("new_version")){
                                final String app_ver = resJson.getString("app_version");
                                AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
                                dialog.setTitle("تحديث التطبيق");
                                dialog.setMessage("يتوفر نسخة جديده من التطبيق بتحديث رقم "+app_ver+" هل ترغب بتحميل التحديث ؟");
                                dialog.setPositiveButton("تحميل التحديث", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                       downloadApp();
                                    }
                                });
                                dialog.setNegativeButton("الغاء الامر", null);
                                dialog.show();
                            }
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
        queue.add(postRequest);
    }

    /**
     * On API 23 and above, write access to external storage must be granted at run time. Without
     * it, this method asks for the permission with request code 99 and returns, and
     * onRequestPermissionsResult calls back in once it is granted. Older versions grant it at
     * install, so they enqueue the download directly.
     */
    public void downloadApp(){
        if (Build.VERSION.SDK_INT>=23){
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                Uri downloadUri = Uri.parse(Config.getURL(getBaseContext(),"/DownloadAPK.php"));
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                request.setDescription("جاري تحميل تحديثات التطبيق");
                request.setTitle("My Sales");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.allowScanningByMediaScanner();
                // The file is named with the current time in milliseconds plus .apk, so downloads
                // started at different moments get distinct names.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,System.currentTimeMillis()+".apk");
                Log.d("MainActivity: ", "download folder>>>>" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                // DownloadManager runs the transfer in the background and shows a notification
                // that stays visible after it completes.
                mgr.enqueue(request);
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},99);
            }
        }else{
            // no need to request permission, granted by default
            DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri downloadUri = Uri.parse(Config.getURL(getBaseContext(),"/DownloadAPK.php"));
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setDescription("جاري تحميل تحديثات التطبيق");
            request.setTitle("My Sales");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.allowScanningByMediaScanner();
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,System.currentTimeMillis()+".apk");
            Log.d("MainActivity: ", "download folder>>>>" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            mgr.enqueue(request);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 99 must match the one used in downloadApp. Only a grant for that request retries
        // the download, and a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode==99) {
             downloadApp();
        }
    }


}
