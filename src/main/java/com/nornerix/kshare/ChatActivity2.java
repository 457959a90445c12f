/*
 * Shows the stored chat messages for one market, whose id and name come from the launching
 * intent's extras, and keeps them refreshed. On create, GetMessages loads that market's messages
 * from the local database behind a progress dialog, binds them to a MessageAdapter, then starts
 * updator. Every 15 seconds updator marks messages seen, posts a read notice to the server,
 * requests delivery status for pending message ids and reloads the list in place. Because the
 * adapter shares the list held in values, clearing and refilling it and then calling
 * notifyDataSetChanged redraws the view. onDestroy removes the pending refresh from the handler,
 * which ends the cycle.
 */
package com.nornerix.kshare;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornerix.kshare.adapters.MessageAdapter;
import com.nornerix.kshare.helpers.DBHelper;
import com.nornerix.kshare.helpers.JsonPlaceHolderApi;
import com.nornerix.kshare.helpers.KShare;
import com.nornerix.kshare.helpers.MyConstants;
import com.nornerix.kshare.helpers.SaveSharedPreference;
import com.nornerix.kshare.models.clsMessage;
import com.nornerix.kshare.util.Constants;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatActivity2 extends AppCompatActivity {
    /**
     * Same list instance handed to MessageAdapter in onPostExecute; updator refills it in place
     * rather than replacing it, so the adapter keeps seeing current data.
     */
    ArrayList<clsMessage> values;
    DBHelper sQLiteHelper;
    RecyclerView recyclerView ;
    ProgressDialog pDialog  ;
    MessageAdapter messageAdapter;

    Uri uri;
    Bitmap selectedBitmap;
    private String pictureImagePath = "";
    public String marketName,marketId;
    /**
     * Created with the activity, so it posts to the thread that built the activity; updator's
     * runnable reposts itself here and onDestroy clears it.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = findViewById(R.id.chat_list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // Both extras must be present; the market id filters the database reads below.
        marketId = getIntent().getExtras().get(Constants.UID).toString();
        marketName= getIntent().getExtras().get(Constants.UNAME).toString();
        if(marketName!=null) {
            getSupportActionBar().setTitle(marketName);
            // Stored in static fields of MyConstants so other code can read the currently open
            // market.
            MyConstants.market_id = marketId;
            MyConstants.market_name = marketName;
        }
        // updator is not called here; it starts from onPostExecute once the adapter exists, so the
        // refresh never runs before the first load.
        new GetMessages().execute();
        updateSMS();


    }

    @Override
    protected void onStart(){
        super.onStart();
        // Only whether a token is stored is logged, not its value.
        String token = SaveSharedPreference.getFCMToken(getApplicationContext());
        Log.d("KSH:api:", "FCM token " + (token != null ? "present" : "missing"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
         finish();
    }
    /**
     * Posts the user id and api token to api/smsread; the response is only checked and logged, and
     * nothing local changes on success or failure.
     */
    private void updateSMS(){
        Log.d("KSH","In place Method");

        JsonPlaceHolderApi jsonPlaceHolderApi = KShare.getClient(Constants.REMOTE_SERVER_URL);
        Map<String,String> map2 =  new HashMap<>();
        map2.put("user_id",SaveSharedPreference.getUserID(this));
        map2.put("api_token", SaveSharedPreference.getApiToken(this));

        Call<JsonObject> call = jsonPlaceHolderApi.createdPostObject("api/smsread",map2);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    if(response.body() != null) {
                        Log.d("KSH","SMS Update");



                    }else{
                        Log.d("KSH","SMS update fail");

                    }

                }else{
                    Log.d("KSH","Responce fail");
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("KSH","FCM Token Responce Failed");

            }
        });
    }
    // Every 15 seconds: mark messages seen, request delivery status and reload the list.
    public void updator() {

        handler.postDelayed(new Runnable() {
            public void run() {
                sQLiteHelper = new DBHelper(getApplicationContext());
                // Seen flags are set locally before the server is notified just below.
                sQLiteHelper.updateSmsSeen();
                updateSMS();
                ArrayList<clsMessage> allMessages = sQLiteHelper.getAllMessagesforUpdate();
                // Builds a comma list of sid values, e.g. sids 12, 15 and 20 give "12,15,20,", and
                // the trailing comma is cut below.
                String ids ="";
                for (int i = 0; i < allMessages.size(); i++) {
                    ids += allMessages.get(i).sid + ",";
                }
                // An empty result leaves ids empty and no status request is sent; a single sid 7
                // gives "7," of length 2, trimmed to "7".
                if(ids.length()>1) {
                    ids = ids.substring(0, ids.length() - 1);

                    // The status call is asynchronous, so the statuses it writes appear on a later
                    // reload, not the one just below.
                    getSMSStatus(ids);
                }
                Log.d("KSH","updator ids:"+ids);
                values.clear();
                values.addAll(sQLiteHelper.getAllMessages(marketId));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messageAdapter.notifyDataSetChanged();
                    }
                });

                // Reschedules itself, so the cycle continues until onDestroy removes the handler's
                // callbacks.
                handler.postDelayed(this, 15 * 1000);
            }
        }, 15 * 1000);
    }
    /**
     * Sends the comma-separated ids with the user credentials to api/smsstatus; when the reply's
     * status is "success", each entry in its data array has its numeric status written against its
     * id through updateMessageStatus. Other replies, unsuccessful responses and network failures
     * are only logged.
     */
    private void getSMSStatus(String ids){
        Log.d("KSH","In place Method");

        JsonPlaceHolderApi jsonPlaceHolderApi = KShare.getClient(Constants.REMOTE_SERVER_URL);
        Map<String,String> map2 =  new HashMap<>();
        map2.put("user_id",SaveSharedPreference.getUserID(this));
        map2.put("ids",ids);

        map2.put("api_token", SaveSharedPreference.getApiToken(this));

        Call<JsonObject> call = jsonPlaceHolderApi.createdPostObject("api/smsstatus",map2);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    if(response.body() != null) {
                        Log.d("KSH","SMS Update");
                        JsonObject json = response.body();
                        if(json.get("status").getAsString().equals("success")) {
                            Log.d("KSH","Responce:success");
                            JsonArray jsonArray = json.get("data").getAsJsonArray();
                            sQLiteHelper = new DBHelper(getApplicationContext());
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JsonObject js = jsonArray.get(i).getAsJsonObject();
                                sQLiteHelper.updateMessageStatus(js.get("id").getAsLong(), js.get("status").getAsInt());
                            }
                        }
                    }else{
                        Log.d("KSH","SMS update fail");
                    }
                }else{
                    Log.d("KSH","Responce fail");
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("KSH","FCM Token Responce Failed");
            }
        });

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        pDialog=null;
        // A null token removes every pending callback, stopping the 15 second refresh loop.
        handler.removeCallbacksAndMessages(null);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item, the up arrow included, closes the activity.
        finish();
        return true;
    }


    /**
     * Loads the market's messages off the main thread while a non-cancelable dialog shows, then
     * binds them and starts the refresh cycle.
     */
    private class GetMessages extends AsyncTask<Void, Void, ArrayList<clsMessage>> {


        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("KSH","1");
            pDialog = new ProgressDialog(ChatActivity2.this);
            pDialog.setMessage("Loading...");
            pDialog.setCancelable(false);
            pDialog.show();

            Log.d("KSH","2");

            // Created on the main thread and then used by doInBackground for the read.
            sQLiteHelper = new DBHelper(getApplicationContext());
            Log.d("KSH","3");

        }

        protected ArrayList<clsMessage> doInBackground(Void... args) {
            Log.d("KSH","4");
            return sQLiteHelper.getAllMessages(marketId);
        }

        protected void onPostExecute(ArrayList<clsMessage> values1) {
            Log.d("KSH","5");
            if (values1 != null) {
                Log.d("KSH","6");

                values = values1;
                messageAdapter = new MessageAdapter(ChatActivity2.this, values);
                recyclerView.setAdapter(messageAdapter);
                // Opens the view at the last loaded message.
                recyclerView.scrollToPosition(values1.size()-1);

            }
            Log.d("KSH","7");

            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // The refresh loop is not started if the activity was destroyed while loading, since
            // onDestroy has already cleared the handler.
            if (!isDestroyed()) {
                updator();
            }
        }
    }

}
