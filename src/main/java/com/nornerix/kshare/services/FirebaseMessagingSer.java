/*
 * Receives push messages, fetches the full chat message each push points to, stores it locally
 * once, downloads its image when there is one, and posts a notification that opens that market's
 * chat. onMessageReceived reads the push data and, given a non-empty id, starts
 * getMessageFromServer; its callback fills a clsMessage, saves it through DBHelper, calls
 * saveImage for image messages and then sendNotification. onNewToken stores each new push token
 * and, once a user name is saved, reports the token to the server through updateFCMToken. The
 * instance fields hold the latest push's values and the market id and name taken from the latest
 * reply.
 */
package com.nornerix.kshare.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.nornerix.kshare.ChatActivity2;
import com.nornerix.kshare.R;
import com.nornerix.kshare.helpers.DBHelper;
import com.nornerix.kshare.helpers.JsonPlaceHolderApi;
import com.nornerix.kshare.helpers.KShare;
import com.nornerix.kshare.helpers.SaveSharedPreference;
import com.nornerix.kshare.models.clsMessage;
import com.nornerix.kshare.util.Constants;
import com.nornerix.kshare.util.FileUtility;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirebaseMessagingSer extends FirebaseMessagingService {
    /**
     * Every push overwrites these; mid and mname are set only after a server reply has been
     * parsed, so they hold the market of the most recent reply.
     */
    public String title, body,type,id,mid,mname;
    /**
     * Server id of the latest push, which updateMessage reads later on a background thread.
     */
    public long sid;
    public int status;
    @Override
    public void onMessageReceived(RemoteMessage message) {

        title = message.getData().get("title");
        body = message.getData().get("body");
        type = message.getData().get("type");
        id = message.getData().get("id");
        // A push whose id is missing or empty is only logged: nothing is fetched, stored or shown.
        if(id != null && !id.equals("")) {
            // parseInt throws NumberFormatException for a non-numeric id or one beyond int range,
            // so such a push stops here before any request is made.
            sid = Integer.parseInt(id);
            getMessageFromServer(sid, title, body, type, id);
        }
        Log.d("KSH","*************************** "+type+" **********************************");
    }

    @Override
    public void onNewToken(String token) {
        Log.d("Token","******************************* new token ******************************");
        // An empty saved user name means nobody is logged in, so the token is only kept locally.
        // With a user it is also sent on, and setFCMToken must run first because updateFCMToken
        // reads the token back from preferences.
        if(SaveSharedPreference.getUserName(getApplicationContext()).length()==0) {
            SaveSharedPreference.setFCMToken(this, token);
        }
        else
        {
            SaveSharedPreference.setFCMToken(this, token);
            updateFCMToken();
        }
    }
    private void updateFCMToken() {
        Log.d("KSH","In place Method");
        JsonPlaceHolderApi service = KShare.getClient(Constants.REMOTE_SERVER_URL);
        Map<String, String> data = new HashMap<>();
        data.put("user_id", SaveSharedPreference.getUserID(this));
        data.put("fcm_id", SaveSharedPreference.getFCMToken(this));
        data.put("api_token", SaveSharedPreference.getApiToken(this));

        // The request runs asynchronously and its outcome is only logged, so a failed update is
        // not retried here.
        service.createdPostObject("api/user/fcm_update",data).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful()) {
                    if (response.body()!=null) {
                        Log.d("KSH","FCM Token Change");
                    }
                    else
                        Log.d("KSH","FCM Token Change Failed");
                }
                else
                    Log.d("KSH","Responce fail");
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("KSH","FCM Token Responce Failed");
            }
        });
    }
    /**
     * Tapping the notification opens ChatActivity2 with the market id and name passed in as the
     * UID and UNAME extras.
     */
    public void sendNotification(String messageTitle,String messageBody,String type,String id,String mid,String mname) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, ChatActivity2.class);
        intent.putExtra(Constants.UID, mid);
        intent.putExtra(Constants.UNAME, mname);
        // CLEAR_TOP reuses an existing ChatActivity2 in the task and removes the activities above
        // it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Every notification shares request code 0, so UPDATE_CURRENT gives a pending intent that
        // is still waiting the extras of the newest push, and ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = "my_channel_id_01";

        // Channels exist only from API 26 (O). There the channel, not the builder, decides sound
        // and importance, and the sound set here takes effect only when the channel is first
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "My Notifications", importance);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            mNotificationManager.createNotificationChannel(notificationChannel);

        }
        // Below API 26 the builder's own sound applies, because there is no channel.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher_background)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent);

        // The fixed id 0 makes each new notification replace the previous one, so only the latest
        // message is shown.
        mNotificationManager.notify(0, mBuilder.build());
    }
    // The push's own values are passed in, so a later push cannot change them before the reply.
    private void getMessageFromServer(final long sid, final String title, final String body, final String type, final String id) {
        Log.d("KSH","In place Method");

        JsonPlaceHolderApi service = KShare.getClient(Constants.REMOTE_SERVER_URL);
        // An untyped map lets the long id and the token string share one request body.
        Map data = new HashMap<>();
        data.put("id", sid);
        data.put("api_token", ""+ SaveSharedPreference.getApiToken(getApplicationContext()));

        service.createdPostObject("api/getmessage",data).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body()!=null) {
                    Log.d("KSH","Responce");
                    JsonObject obj = response.body();
                    clsMessage mess = new clsMessage();
                    // JsonObject.get returns null for a missing key, so a reply without status, or
                    // without any field read below, makes this callback throw before anything is
                    // stored.
                    String resp=obj.get("status").getAsString();
                    if(resp.equals("success"))
                    {
                        Log.d("KSH","Responce:success");
                        // Most fields come from the nested message object, but user_name and
                        // market_name are read from the top level of the reply.
                        JsonObject objr=obj.get("message").getAsJsonObject();
                        // The local id is left at 0, and the server id goes into sid.
                        mess.id=0;
                        mess.sid=objr.get("id").getAsLong();
                        mess.message=objr.get("message").getAsString();
                        mess.mtype=objr.get("mtype").getAsInt();
                        // Any non-zero isadmin counts as admin: 1 or 2 gives true, 0 gives false.
                        mess.isadmin=(objr.get("isadmin").getAsInt()!=0);
                        mess.user_id=objr.get("user_id").getAsInt();
                        mess.username = obj.get("user_name").getAsString();
                        mess.time=objr.get("created_at").getAsString();
                        mess.status=objr.get("status").getAsInt();
                        mess.market_id=objr.get("market_id").getAsInt();
                        mess.market_name=obj.get("market_name").getAsString();
                        // These are stored in the service fields as well as passed on, so the
                        // notification opens this message's market.
                        mid=""+mess.market_id;
                        mname=mess.market_name;
                        DBHelper helper = new DBHelper(getApplicationContext());
                        // The lookup is by server id, so a push repeated for the same message is
                        // stored only once, while the notification below is still shown either
                        // way.
                        clsMessage s = helper.getMessage(sid);
                        if(s == null )
                        {
                            helper.insertMessage(mess);
                        }
                        Log.d("KSH","Responce:datasaved");
                        // With mtype 1 the message holds an uploaded file name, so pic.jpg becomes
                        // the server URL followed by uploads/pic.jpg. The download runs on its
                        // own, and the notification does not wait for it.
                        if(mess.mtype==1)
                        {
                            String imgurl= Constants.REMOTE_SERVER_URL +"uploads/"+mess.message;
                            saveImage(imgurl);
                        }
                        // The notification shows the push's own title and body, not the stored
                        // message text.
                        sendNotification(title,body,type,id,mid,mname);
                    }
                    else
                    {
                        Log.d("KSH","Responce:eror");
                    }

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Only network-level failures reach this point; an unsuccessful HTTP reply gets no
                // message in onResponse.
                Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_SHORT).show();
                Log.d("KSH","onFailure"+t.getMessage());
            }
        });
    }
    private void saveImage( final String imageUrl) {
        JsonPlaceHolderApi service = KShare.getClient(Constants.REMOTE_SERVER_URL);
        Call<ResponseBody> call = service.getImage(imageUrl);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body()!=null) {
                    try{
                        // The name keeps its leading slash, so .../uploads/pic.jpg gives /pic.jpg,
                        // and getFileForReceive appends that under KShare/Received.
                        String a=imageUrl.substring(imageUrl.lastIndexOf("/"));
                        Log.d("KSH:",a);
                        File path = new File(FileUtility.getFileForReceive(a));
                        // The whole body is read into memory before writing, and an existing file
                        // with the same name is overwritten.
                        try (FileOutputStream fos = new FileOutputStream(path)) {
                            fos.write(response.body().bytes());
                        }
                    }catch(Exception e){Log.d("KSH:","excep "+e.getMessage());
                    }
                }
            }

            // A failed download leaves no file and writes no log.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {



            }
        });
    }
    /**
     * The outer sid and status fields are read when doInBackground runs, so any value a later push
     * sets in the meantime is the one written.
     */
    private class updateMessage extends AsyncTask<Void, Void, Void> {
        DBHelper sQLiteHelper;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the calling thread before doInBackground, so the helper is
            // ready when the background step uses it.
            sQLiteHelper = new DBHelper(getApplicationContext());
        }
        @Override
        protected Void doInBackground(Void... params) {
            sQLiteHelper.updateMessageStatus(sid,status);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }
}
