/*
 * Signs the user in with email and password and saves the reply in SaveSharedPreference. The
 * button handler checks the email format before login is called. login posts the form together
 * with the stored FCM token. On success it saves id, name and api token and replaces itself with
 * MainActivity. Any failure leaves the user on this screen with a toast.
 */
package com.nornerix.kshare;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nornerix.kshare.helpers.JsonPlaceHolderApi;
import com.nornerix.kshare.helpers.KShare;
import com.nornerix.kshare.helpers.SaveSharedPreference;
import com.nornerix.kshare.util.Constants;
import com.nornerix.kshare.util.FileUtility;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs the user in and stores the id, name and api token that every later request sends.
 */
public class LoginActivity extends AppCompatActivity {
    EditText editEmail, editPassword;
    Button btnLogin;
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        editEmail = findViewById(R.id.email);
        editPassword = findViewById(R.id.password);
        btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed both here and in login, so the value checked is the same
                // value sent.
                if (!FileUtility.isValidEmail(editEmail.getText().toString().trim())) {
                    Toast.makeText(getApplicationContext(), "please enter a valid email", Toast.LENGTH_SHORT).show();
                } else {
                    login();
                }
            }
        });
    }

    /**
     * A new non-cancellable dialog is shown for each attempt, and only the callbacks close it.
     */
    public void login() {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.setCancelable(false);
        pDialog.show();

        String fcmToken = SaveSharedPreference.getFCMToken(getApplicationContext());
        JsonPlaceHolderApi jsonPlaceHolderApi = KShare.getClient(Constants.REMOTE_SERVER_URL);
        Map<String, String> params = new HashMap<>();
        params.put("email", editEmail.getText().toString().trim());
        // The password is sent as typed, without trimming, because spaces may be part of it.
        params.put("password", editPassword.getText().toString());
        // No token is saved before one arrives, and getFCMToken then returns null, so an empty
        // string is sent instead.
        params.put("fcm_id", fcmToken == null ? "" : fcmToken);
        Call<JsonObject> call = jsonPlaceHolderApi.createdPostObject("api/login", params);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pDialog.dismiss();
                if (!response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT).show();
                    return;
                }
                JsonObject jo = response.body();
                if (jo.get("status").getAsString().equals("success")) {
                    JsonObject user = jo.get("data").getAsJsonObject();
                    // Saving the name is what lets MainActivity stay open, because it sends users
                    // with an empty name back here.
                    SaveSharedPreference.setUserID(getApplicationContext(), user.get("id").getAsString());
                    SaveSharedPreference.setUserName(getApplicationContext(), user.get("name").getAsString());
                    SaveSharedPreference.setApiToken(getApplicationContext(), user.get("api_token").getAsString());
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    // Finishing removes the sign-in screen, so Back from MainActivity does not
                    // return to it.
                    finish();
                } else {
                    // The server's own message explains why the sign-in was refused.
                    Toast.makeText(getApplicationContext(), jo.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is closed if still showing, so its window does not outlive the activity.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
