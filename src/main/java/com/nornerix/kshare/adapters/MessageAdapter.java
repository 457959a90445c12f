/*
 * Shows chat messages, choosing one of two bubble layouts by whether the message came from an
 * admin. For the user's own messages it shows a sent, delivered or read icon and, for a short time
 * after sending, a delete link. Deleting goes through a confirmation dialog, calls api/deletesms
 * and on success removes the local database row and any sent image file. Image messages (mtype 1)
 * load a local file from KShare/Received or KShare/Sent on external storage. When that file is
 * missing, a download icon fetches it with Retrofit, writes it to disk and rebinds every row so
 * the file is picked up.
 */
package com.nornerix.kshare.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.nornerix.kshare.R;
import com.nornerix.kshare.ZoomInZoomOut;
import com.nornerix.kshare.helpers.DBHelper;
import com.nornerix.kshare.helpers.JsonPlaceHolderApi;
import com.nornerix.kshare.helpers.KShare;
import com.nornerix.kshare.helpers.SaveSharedPreference;
import com.nornerix.kshare.models.clsMessage;
import com.nornerix.kshare.util.Constants;
import com.nornerix.kshare.util.FileUtility;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MyViewHolder> {


    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView textview_time, textview_message, textview_delete;
        public ImageView user_reply_status;
        public ImageView textview_image;

        public MyViewHolder(View view) {
            super(view);
            textview_time = view.findViewById(R.id.textview_time);
            textview_message = view.findViewById(R.id.textview_message);
            textview_delete = view.findViewById(R.id.textview_delete);
            user_reply_status = view.findViewById(R.id.user_reply_status);
            textview_image = view.findViewById(R.id.textview_image);
        }
    }


    private ArrayList<clsMessage> messageList;
    Activity activity;
    String showType;
    public static boolean flag;

    public MessageAdapter(Activity activity, ArrayList<clsMessage> messageList) {
        this.messageList = messageList;
        this.activity = activity;
    }

    /**
     * Admin messages get type 1 and all others type 2. onCreateViewHolder maps 1 to
     * chat_user1_item and anything else to chat_user2_item.
     */
    @Override
    public int getItemViewType(int position) {
        if (messageList.get(position).isadmin) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_user1_item, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_user2_item, parent, false);
        }
        return new MyViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final clsMessage ch = messageList.get(position);
        holder.textview_time.setText(ch.time);
        holder.textview_message.setText(ch.message);

        if (!ch.isadmin) {
            // The pattern expects day/month/year followed by a 12-hour clock time and an AM/PM
            // marker. If ch.time does not match, parse throws, the catch below logs it, and the
            // link stays hidden with no listener set.
            SimpleDateFormat sdfm = new SimpleDateFormat("dd/MM/yyyy hh:mm aa");
            // Hidden first because holders are recycled, and a link made visible for an earlier
            // row would otherwise remain.
            holder.textview_delete.setVisibility(View.GONE);
            try {
                Date d = sdfm.parse(ch.time);
                // ch.time only has minute precision, so the 80000 ms (80 s) window starts at the
                // stamped minute. A message sent at 10:00:45 is stamped 10:00 and stays deletable
                // until 10:01:20, only 35 s after it was sent.
                long time = d.getTime();
                // Own messages can be deleted only for a short while after sending
                if ((time + 80000) > (new Date().getTime())) {
                    holder.textview_delete.setVisibility(View.VISIBLE);
                }

                // The listener is attached whether or not the link is visible, and it captures the
                // message bound at this moment.
                holder.textview_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Delete Message?");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The server call starts only after the user confirms. Cancel does
                                // nothing.
                                deleteMessage(ch);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // For image messages, ch.message holds the file name, which is used both for the local
        // path and for the download URL.
        if (ch.mtype == 1) {

            holder.textview_message.setVisibility(View.GONE);
            holder.textview_image.setVisibility(View.VISIBLE);
            // If the KShare folder does not exist at all, the row falls back to showing the
            // message text, that is, the file name.
            File folder = new File(Environment.getExternalStorageDirectory().getPath(), "KShare");
            if (folder.exists()) {
                String path;
                File imageFolder;
                // Images from admins are kept under Received and the user's own images under Sent,
                // the same split that saveImage uses when it writes a download.
                if (ch.isadmin) {
                    path = folder.getAbsolutePath() + "/Received/" + ch.message;
                    imageFolder = new File(folder, "Received");
                } else {
                    path = folder.getAbsolutePath() + "/Sent/" + ch.message;
                    imageFolder = new File(folder, "Sent");
                }
                try {
                    File imageFile = new File(path);
                    // The canonical path must lie inside the expected folder, so a name such as
                    // "../x.jpg" resolving elsewhere is not shown and the download icon is offered
                    // instead.
                    if (isInFolder(imageFolder, imageFile)) {
                        Uri uri = Uri.fromFile(imageFile);
                        holder.textview_image.setImageURI(uri);
                    } else {
                        // Clears any image left from a recycled row, so the null check below
                        // reflects only this message.
                        holder.textview_image.setImageDrawable(null);
                    }
                } catch (Exception ea) {
                    ea.printStackTrace();
                }
                // No local copy of the image yet: offer a download instead
                if (holder.textview_image.getDrawable() == null) {
                    holder.textview_image.setImageResource(R.drawable.ic_action_download);
                    holder.textview_image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The download URL is the server base plus "uploads/" plus the file
                            // name. isadmin decides which folder receives the file.
                            saveImage(Constants.REMOTE_SERVER_URL + "uploads/" + ch.message, ch.username, ch.isadmin);
                        }
                    });
                } else {
                    holder.textview_image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri uri = Uri.fromFile(new File(path));
                            Intent i = new Intent(activity.getApplicationContext(), ZoomInZoomOut.class);
                            i.putExtra("imageUri", uri.toString());
                            // This starts the zoom screen with request code 1, not REQUEST_FLOW.
                            activity.startActivityForResult(i, 1);
                        }
                    });
                }
            } else {
                holder.textview_message.setVisibility(View.VISIBLE);
                holder.textview_image.setVisibility(View.GONE);
            }
        } else {
            holder.textview_message.setVisibility(View.VISIBLE);
            holder.textview_image.setVisibility(View.GONE);
        }
        if (!ch.isadmin) {

            // 0 shows sent, 1 delivered and 2 read. Any other value leaves the icon as it is,
            // which may be one left from a recycled row.
            switch (ch.status) {
                case 0:
                    holder.user_reply_status.setImageResource(R.drawable.ic_sent);
                    break;
                case 1:
                    holder.user_reply_status.setImageResource(R.drawable.ic_deliver);
                    break;
                case 2:
                    holder.user_reply_status.setImageResource(R.drawable.ic_read);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    /**
     * Canonical paths resolve ".." segments and symlinks before comparing. The appended separator
     * stops a sibling such as KShare/SentOld from matching KShare/Sent. For example, base
     * /s/KShare/Sent and file /s/KShare/Sent/../Received/a.jpg resolve to
     * /s/KShare/Received/a.jpg, which gives false. An IOException also gives false.
     */
    private static boolean isInFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Fetches the image asynchronously and writes the whole body to the receive or sent path that
     * FileUtility builds from the image's name.
     */
    private void saveImage(final String imageUrl, String userName, final boolean isadmin) {
        JsonPlaceHolderApi jsonPlaceHolderApi = KShare.getClient(Constants.REMOTE_SERVER_URL);
        Call<ResponseBody> call = jsonPlaceHolderApi.getImage(imageUrl);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if ((response.isSuccessful()) && (response.body() != null)) {
                    try {
                        // The name is the text after the last "/". For example,
                        // ".../uploads/abc.jpg" gives "abc.jpg".
                        String imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                        Log.d("KSH:", imageName);
                        File file;
                        if (isadmin) {
                            file = new File(FileUtility.getFileForReceive(imageName));
                        } else {
                            file = new File(FileUtility.getFilenameForSent(imageName));
                        }
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            // bytes() reads the whole response into memory before writing, and
                            // try-with-resources closes the stream even if the write throws.
                            out.write(response.body().bytes());
                        }
                        // Rebinding every row lets onBindViewHolder find the new file and replace
                        // the download icon with the image.
                        notifyDataSetChanged();
                    } catch (Exception ex) {
                        Log.d("KSH:", "excep " + ex.getMessage());
                    }
                }
            }

            // A failed request is ignored, so the download icon stays and the user can tap again.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Sends the server-side id ch.sid together with the stored API token. Only a successful
     * response whose "status" field equals "success" triggers the local cleanup.
     */
    public void deleteMessage(final clsMessage ch) {
        Log.d("KSH", "In place Method");
        JsonPlaceHolderApi jsonPlaceHolderApi = KShare.getClient(Constants.REMOTE_SERVER_URL);
        Map paramObject = new HashMap<>();

        paramObject.put("id", ch.sid);
        paramObject.put("api_token", "" + SaveSharedPreference.getApiToken(activity.getApplicationContext()));

        Call<JsonObject> call = jsonPlaceHolderApi.createdPostObject("api/deletesms", paramObject);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && (response.body() != null)) {
                    Log.d("KSH", "Responce");
                    String statusStr = response.body().get("status").getAsString();
                    if (statusStr.equals("success")) {
                        Log.d("KSH", "deleted");

                        DBHelper dbHelper = new DBHelper(activity.getApplicationContext());
                        dbHelper.deleteSMS(ch.sid);
                        // Only the Sent folder is cleaned, because only the user's own messages
                        // get a delete link.
                        if (ch.mtype == 1) {
                            File sentFolder = new File(Environment.getExternalStorageDirectory().getPath(), "KShare/Sent");
                            File file = new File(Environment.getExternalStorageDirectory().getPath(), "KShare/Sent/" + ch.message);
                            // The same folder check as when binding, so only a file that resolves
                            // inside KShare/Sent and exists is removed.
                            if (isInFolder(sentFolder, file) && file.exists()) {
                                file.delete();
                            }
                        }
                        // The message is not removed from messageList here. The toast tells the
                        // user that removal follows later.
                        Toast.makeText(activity.getApplicationContext(), "Sms will deleted in 15-20 seconds", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d("KSH", "Responce:eror");
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("KSH", "onFailure" + t.getMessage());
            }
        });
    }

}
