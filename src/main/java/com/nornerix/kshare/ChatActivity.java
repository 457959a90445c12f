/*
 * Shows one market's chat thread from the local message database and sends new text messages and
 * pictures to a remote server. onCreate reads the market id, name and share flag from the
 * launching Intent. When the flag is "yes" it uploads the shared pictures held in Constants.uries.
 * It then loads the list with GetMessages and posts a read notice for the thread. Text and batch
 * uploads the server accepts are stored locally from its reply. Gallery and camera pictures go to
 * ImageCropActivity, whose result reloads the list. Each finished load starts a 15-second cycle
 * that marks messages seen, asks the server for the statuses of the messages
 * getAllMessagesforUpdate returns, writes them back and refreshes the list in place.
 */
package com.nornerix.kshare;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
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
import com.nornerix.kshare.util.FileUtility;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the views, the current market and two progress dialogs; values is the list messageAdapter
 * shows, and it is either replaced by a load or cleared and refilled in place by the cycle and the
 * batch uploads.
 */
public class ChatActivity extends AppCompatActivity {
    EditText editTextChat;
    ImageButton btnSend, btnAttach, cameraBtn;
    DBHelper sQLiteHelper;
    RecyclerView recyclerView;
    MessageAdapter messageAdapter;

    /**
     * Copied from the launching Intent's extras in onCreate; marketId selects which stored
     * messages are loaded and is sent with each text upload and read notice.
     */
    public String marketName;
    public String umshare;
    public String marketId;

    /**
     * Assigned by each GetMessages load and shared with the adapter made there, so refilling it in
     * place and calling notifyDataSetChanged shows changes without a new adapter.
     */
    ArrayList<clsMessage> values ;

    Uri uri;
    /**
     * Request codes that onActivityResult switches on, alongside Constants.REQUEST_FLOW for the
     * crop screen.
     */
    public static final int PICKFILE_REQUEST_CODE = 1;
    public static final int START_CAMERA_REQUEST_CODE = 2;

    /**
     * pDialog is used by uploadSms and GetMessages; pDialog2 belongs only to the batch upload, so
     * the two can close on their own.
     */
    ProgressDialog pDialog;
    ProgressDialog pDialog2;

    Bitmap selectedBitmap;

    /**
     * Counts finished batch items, whether they succeeded, failed or could not be read;
     * uploadMultipleSms compares it with the size of Constants.uries to tell when the batch is
     * done.
     */
    public int cnt=0;
    /**
     * Set by openCamera and read again when the camera returns, so the captured file is found by
     * this path.
     */
    private String pictureImagePath = "";

    /**
     * Created as a field while the activity is built, so it uses that thread's looper and
     * updator's posts run there.
     */
    final Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Shows the Up arrow; onOptionsItemSelected finishes the screen for it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnSend = findViewById(R.id.enter_chat1);
        btnAttach = findViewById(R.id.attachBtn);
        cameraBtn = findViewById(R.id.cameraBtn);
        editTextChat = findViewById(R.id.chat_edit_text1);
        recyclerView = findViewById(R.id.chat_list_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);



        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a message of spaces only count as empty, and the trimmed text is
                // what uploadSms sends.
                if (editTextChat.getText().toString().trim().length() < 1) {
                    Toast.makeText(getApplicationContext(), "please enter message", Toast.LENGTH_SHORT).show();
                } else {
                    uploadSms();
                }
            }
        });
        // Each of the three extras is read with toString, so the launching Intent has to carry all
        // three.
        marketId=getIntent().getExtras().get(Constants.UID).toString();
        marketName=getIntent().getExtras().get(Constants.UNAME).toString();
        umshare=getIntent().getExtras().get(Constants.UMSHARE).toString();

        if(marketName!=null){
            getSupportActionBar().setTitle(marketName);

            // This must be set before uploadMultipleSms runs below, because its upload reads
            // MyConstants.market_id rather than marketId.
            MyConstants.market_id = marketId;
            MyConstants.market_name = marketName;
        }

        if(umshare!=null)
            if(umshare.equals("yes")) {
                // Starts the batch count from zero so the callbacks in uploadMultipleSms can tell
                // when the last picture is done.
                cnt=0;
                uploadMultipleSms();
            }

        btnAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });

        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        // The first load; its onPostExecute starts the 15-second cycle.
        new GetMessages().execute();

        // Posts the read notice for this market and user; the reply is only logged.
        updateSMS();


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs only whether an FCM token is stored, never the token itself.
        Log.d("KSH:api:","" + (SaveSharedPreference.getFCMToken(getApplicationContext()) != null));
    }

    /**
     * Matches the chosen item by its label text, so a label changed in options also needs its
     * equals check changed.
     */
    private void selectImage() {
        final CharSequence[] options = { "Take Photo", "Choose from Gallery","Cancel" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo")) {
                    openCamera();
                } else if (options[item].equals("Choose from Gallery")) {
                    openGallery();
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    public void openGallery() {
        // ACTION_PICK limited to images; the chosen picture comes back as data.getData() under
        // PICKFILE_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICKFILE_REQUEST_CODE);
    }

    public void openCamera() {
        // The file name is fixed, so each capture overwrites the previous temp.jpg.
        pictureImagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + "temp.jpg";
        File file = new File(pictureImagePath);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.nornerix.kshare.provider", file);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        } else
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

        startActivityForResult(cameraIntent, START_CAMERA_REQUEST_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so cancelled picks, captures and crops do nothing. Pick and
        // camera both hand the image to ImageCropActivity through the static
        // MyConstants.selectedImageBitmap rather than the Intent, and the crop result (request
        // Constants.REQUEST_FLOW) reloads the list.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICKFILE_REQUEST_CODE:
                    try {

                        uri = data.getData();
                        try {
                            // Decodes the whole picture at full size into the static bitmap that
                            // ImageCropActivity reads; decodeStream gives null when the data is
                            // not an image.
                            InputStream in = getContentResolver().openInputStream(uri);
                            MyConstants.selectedImageBitmap  = BitmapFactory.decodeStream(in);
                            in.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        startActivityForResult(new Intent(getApplicationContext(),ImageCropActivity.class), Constants.REQUEST_FLOW);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case START_CAMERA_REQUEST_CODE:
                    try {
                        File imgFile = new File(pictureImagePath);
                        // The file exists only if the camera wrote it, so a capture with no file
                        // starts no crop.
                        if (imgFile.exists()) {
                            MyConstants.selectedImageBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            startActivityForResult(new Intent(getApplicationContext(),ImageCropActivity.class), Constants.REQUEST_FLOW);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case Constants.REQUEST_FLOW:
                    try {


                        // The crop screen returned RESULT_OK, so the list is reloaded from the
                        // database.
                        new GetMessages().execute();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Posts the typed text with the stored user id and marketId. On success it builds a clsMessage
     * from the reply and stores it, clears the input, then reloads the list.
     */
    public void uploadSms() {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.setCancelable(false);
        pDialog.show();

        JsonPlaceHolderApi jsonPlaceHolderApi = KShare.getClient(Constants.REMOTE_SERVER_URL);
        Map<String, String> params = new HashMap<>();
        params.put("user_id", SaveSharedPreference.getUserID(getApplicationContext()));
        params.put("market_id", marketId);
        params.put("message", editTextChat.getText().toString().trim());
        Call<JsonObject> call = jsonPlaceHolderApi.createdPostObject("api/uploadsms", params);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    Log.d("KSH", "Responce Regisert");
                    JsonObject jo = response.body();
                    String status = jo.get("status").getAsString();
                    if (status.equals("success")) {

                        JsonObject jobj = jo.get("data").getAsJsonObject();

                        try {
                            clsMessage cm = new clsMessage();

                            // id stays 0 and sid holds the server id; updator later sends these
                            // sid values to api/smsstatus.
                            cm.id = 0;
                            cm.sid = jobj.get("id").getAsLong();
                            cm.message = jobj.get("message").getAsString();
                            cm.mtype = jobj.get("mtype").getAsInt();
                            // The server sends isadmin as a number; any non-zero value counts as
                            // true.
                            cm.isadmin = jobj.get("isadmin").getAsInt() != 0;
                            cm.user_id = jobj.get("user_id").getAsInt();
                            // user_name and market_name come from the top level of the reply,
                            // while the other fields come from its data object.
                            cm.username = jo.get("user_name").getAsString();
                            cm.time = jobj.get("created_at").getAsString();
                            cm.status = jobj.get("status").getAsInt();

                            cm.market_id = jobj.get("market_id").getAsInt();
                            cm.market_name = jo.get("market_name").getAsString();

                            DBHelper dbHelper = new DBHelper(getApplicationContext());
                            dbHelper.insertMessage(cm);


                            // The input is cleared only after the insert, so on any earlier error
                            // the text stays for another try.
                            editTextChat.setText("");

                            Toast.makeText(ChatActivity.this, "Sent Successfully", Toast.LENGTH_SHORT).show();

                            // Dismissed here, before GetMessages assigns its own dialog to
                            // pDialog.
                            if (pDialog != null) {
                                if (pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }
                            }

                            new GetMessages().execute();


                        } catch (Exception ex) {
                            // Parse or insert errors end here without a message.
                            ex.toString();
                        }

                    } else if (status.equals("error")) {
                        Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_SHORT).show();
                    }

                    if (pDialog != null) {
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }

                } else {
                    Log.d("KSH", "Error");
                    Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT).show();

                    if (pDialog != null) {
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT).show();

                Log.d("KSH", "Responce fail");
                if (pDialog != null) {
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                }
            }
        });

    }


    /**
     * ids is a comma-separated list of server ids such as "12,15". A success reply carries a data
     * array of objects with id and status, and each is written to the local database. The list
     * only shows the new statuses on the cycle's next reload.
     */
    private void getSMSStatus(String ids){
        Log.d("KSH", "In place Method");

        JsonPlaceHolderApi jsonPlaceHolderApi = KShare.getClient(Constants.REMOTE_SERVER_URL);
        Map<String, String> params = new HashMap<>();
        params.put("ids",ids);
        // Unlike uploadSms, this request and the read notice also carry the stored api_token.
        params.put("api_token", SaveSharedPreference.getApiToken(this));
        Call<JsonObject> call = jsonPlaceHolderApi.createdPostObject("api/smsstatus", params);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {

                    if(response.body()!=null) {
                        Log.d("KSH", "SMS Update");
                        JsonObject jo = response.body();
                        if(jo.get("status").getAsString().equals("success")){
                            Log.d("KSH", "Responce:success");

                             JsonArray jArray = jo.get("data").getAsJsonArray();
                            sQLiteHelper = new DBHelper(getApplicationContext());
                            for (int i=0;i<jArray.size();i++) {
                                JsonObject jobj = jArray.get(i).getAsJsonObject();
                                sQLiteHelper.updateMessageStatus(jobj.get("id").getAsLong(),jobj.get("status").getAsInt());

                            }



                        }
                    }else {
                        Log.d("KSH", "SMS update fail");

                    }


                } else {
                    Log.d("KSH", "Responce fail");

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("KSH", "FCM Token Responce Failed");
            }
        });
    }

    /**
     * Tells the server this user has read the market's messages; neither reply changes local data.
     */
    private void updateSMS(){
        Log.d("KSH", "In place Method");

        JsonPlaceHolderApi jsonPlaceHolderApi = KShare.getClient(Constants.REMOTE_SERVER_URL);
        Map<String, String> params = new HashMap<>();
        params.put("market_id",marketId);
        params.put("user_id", SaveSharedPreference.getUserID(this));
        params.put("api_token", SaveSharedPreference.getApiToken(this));
        Call<JsonObject> call = jsonPlaceHolderApi.createdPostObject("api/smsread", params);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {

                    if(response.body()!=null) {
                        Log.d("KSH", "SMS Update");

                    }else {
                        Log.d("KSH", "SMS update fail");

                    }


                } else {
                    Log.d("KSH", "Responce fail");

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("KSH", "FCM Token Responce Failed");
            }
        });
    }

    // Every 15 seconds: mark messages seen, sync statuses with the server and refresh the list
    public void updator() {
        // A reload restarts the cycle rather than adding a second one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs on the handler's thread every 15 seconds: mark stored messages seen, send
                // the read notice, then request statuses.
                sQLiteHelper = new DBHelper(getApplicationContext());
                sQLiteHelper.updateSmsSeen();
                updateSMS();
                ArrayList<clsMessage> items =  sQLiteHelper.getAllMessagesforUpdate();
                // Joins sids with a trailing comma, then drops it. Sids 12 and 15 give "12,15,"
                // and then "12,15". No items leave ids empty, so no status request is made.
                String ids="";
                for(int i=0;i<items.size();i++){
                    ids+=items.get(i).sid+",";
                }
                // A single sid such as 7 gives "7,", which has length 2, so even one message is
                // still sent.
                if(ids.length()>1) {
                    ids = ids.substring(0, ids.length() - 1);
                    getSMSStatus(ids);
                }
                Log.d("KSH", "updator ids:"+ids);

                // Refilled in place so the adapter installed by GetMessages keeps the same list.
                values.clear();
                values.addAll(sQLiteHelper.getAllMessages(marketId));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messageAdapter.notifyDataSetChanged();
                    }
                });
                // Re-posts itself, so the cycle repeats until onDestroy or the next updator call
                // removes it.
                handler.postDelayed(this, 15000);
            }

        }, 15000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both dialogs are closed and the cycle stopped, so nothing runs against this closed
        // screen.
        if (pDialog != null) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
        pDialog = null;

        if (pDialog2 != null) {
            if (pDialog2.isShowing()) {
                pDialog2.dismiss();
            }
        }
        pDialog2 = null;

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow, simply closes the screen.
        finish();
        return true;
    }

    /**
     * Each Uri in Constants.uries is decoded, saved to a file through FileUtility and posted as
     * multipart with the user id and MyConstants.market_id. pDialog2 stays up until the count
     * reaches the list size.
     */
    public void uploadMultipleSms() {
        pDialog2 = new ProgressDialog(this);
        pDialog2.setMessage("Loading...");
        pDialog2.setCancelable(false);
        pDialog2.show();

        Log.d("KSH", "In place Method");

        JsonPlaceHolderApi jsonPlaceHolderApi = KShare.getClient(Constants.REMOTE_SERVER_URL);

        int n = Constants.uries.size();
        // All uploads are queued at once and may finish in any order, so the callbacks (and a
        // picture that cannot be read), not this loop, decide when the batch is done.
        for (int i = 0; i < n; i++) {
            try {

                InputStream in = getContentResolver().openInputStream(Constants.uries.get(i));
                Bitmap b = BitmapFactory.decodeStream(in);
                in.close();
                String pat =  FileUtility.saveBitmapReturnPath(b);
                File file = new File(pat);


                Call<JsonObject> call = jsonPlaceHolderApi.createdPostImage("api/uploadfile"
                        ,
                        RequestBody.create(MediaType.parse("multipart/form-data"), SaveSharedPreference.getUserID(getApplicationContext())),
                        RequestBody.create(MediaType.parse("multipart/form-data"), MyConstants.market_id),
                        MultipartBody.Part.createFormData("filePart", file.getName(), RequestBody.create(MediaType.parse("image/*"), file)));

                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.isSuccessful()) {
                            Log.d("KSH", "Responce Regisert");
                            JsonObject jo = response.body();
                            String status = jo.get("status").getAsString();
                            if (status.equals("success")) {

                                JsonObject jobj = jo.get("data").getAsJsonObject();

                                try {
                                    clsMessage cm = new clsMessage();

                                    cm.id = 0;
                                    cm.sid = jobj.get("id").getAsLong();
                                    cm.message = jobj.get("message").getAsString();
                                    cm.mtype = jobj.get("mtype").getAsInt();
                                    cm.isadmin = jobj.get("isadmin").getAsInt() != 0;
                                    cm.user_id = jobj.get("user_id").getAsInt();
                                    cm.username = jo.get("user_name").getAsString();
                                    cm.time = jobj.get("created_at").getAsString();
                                    cm.status = jobj.get("status").getAsInt();

                                    cm.market_id = jobj.get("market_id").getAsInt();
                                    cm.market_name = jo.get("market_name").getAsString();

                                    DBHelper dbHelper = new DBHelper(getApplicationContext());
                                    dbHelper.insertMessage(cm);

                                    // Each accepted picture refreshes the list in place, so
                                    // pictures show up as their uploads finish.
                                    values.clear();
                                    values.addAll(dbHelper.getAllMessages(marketId));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            messageAdapter.notifyDataSetChanged();
                                        }
                                    });


                                } catch (Exception ex) {
                                    ex.toString();
                                }

                            } else if (status.equals("error")) {
                                // Unlike uploadSms, an error here shows the server's message text
                                // too.
                                Toast.makeText(getApplicationContext(), "error" + jo.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_SHORT).show();
                            }


                        } else {
                            Log.d("KSH", "Registration Fail");
                            Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT).show();
                        }
                        // With three pictures, the callback that finishes third sees cnt reach 3
                        // and closes the dialog. Only then is the shared Uri list cleared, so the
                        // size compared here stays fixed during the batch.
                        cnt++;
                        if(cnt>=Constants.uries.size()){
                            if (pDialog2 != null) {
                                if (pDialog2.isShowing()) {
                                    pDialog2.dismiss();
                                }
                            }
                            Constants.uries.clear();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT).show();

                        Log.d("KSH", "Responce fail");
                        cnt++;
                        if(cnt>=Constants.uries.size()){

                            if (pDialog2 != null) {
                                if (pDialog2.isShowing()) {
                                    pDialog2.dismiss();
                                }
                            }
                            Constants.uries.clear();

                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // A picture that cannot be read or saved still counts as done, so the batch can
                // close without it.
                cnt++;
                if(cnt>=Constants.uries.size()){
                    if (pDialog2 != null && pDialog2.isShowing()) {
                        pDialog2.dismiss();
                    }
                    Constants.uries.clear();
                }
            }

        }
    }



    /**
     * Reads marketId's stored messages on a background thread. It installs a fresh adapter on the
     * results and then starts the refresh cycle.
     */
    private class GetMessages extends AsyncTask<Void, Void, ArrayList<clsMessage>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("KSH", "1");
            pDialog = new ProgressDialog(ChatActivity.this);
            pDialog.setMessage("Loading...");
            pDialog.setCancelable(false);
            pDialog.show();
            Log.d("KSH", "2");


            // Created in onPreExecute on the main thread and then used by doInBackground.
            sQLiteHelper = new DBHelper(getApplicationContext());
            Log.d("KSH", "3");
        }

        @Override
        protected ArrayList<clsMessage> doInBackground(Void... params) {
            Log.d("KSH", "4");
            return sQLiteHelper.getAllMessages(marketId);
        }

        @Override
        protected void onPostExecute(ArrayList<clsMessage> clses) {
            Log.d("KSH", "5");
            if (clses != null) {
                Log.d("KSH", "6");

                // Each load replaces values and the adapter, so the list seen by the cycle and the
                // uploads is always the one from the latest load.
                values = clses;
                messageAdapter = new MessageAdapter(ChatActivity.this, values);
                recyclerView.setAdapter(messageAdapter);
                editTextChat.clearFocus();
                // Scrolls to the newest message, the last one in the list.
                recyclerView.scrollToPosition(clses.size() - 1);
            }

            Log.d("KSH", "7");
            if (pDialog != null) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }

            // The cycle starts only after the first load, so values and messageAdapter are set
            // before the first tick reads them; a closed screen starts none.
            if (!isDestroyed()) {
                updator();
            }

        }
    }

}
