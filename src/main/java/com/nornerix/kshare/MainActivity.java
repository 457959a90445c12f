/*
 * Serves as the start screen, and sends users who have no stored name to sign in first. Otherwise
 * it reads any shared image intent into shared state. A single picture is decoded into
 * MyConstants.selectedImageBitmap, while several are kept as URIs in Constants.uries. It then
 * builds the market and news lists, whose adapters hold the same ArrayLists that the two server
 * callbacks later fill. Runtime permissions are requested, and the storage folders are made once
 * they are granted.
 */
package com.nornerix.kshare;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornerix.kshare.adapters.MarketAdapter;
import com.nornerix.kshare.adapters.NewsAdapter;
import com.nornerix.kshare.helpers.KShare;
import com.nornerix.kshare.helpers.MyConstants;
import com.nornerix.kshare.helpers.RuntimePermissionsActivity;
import com.nornerix.kshare.helpers.SaveSharedPreference;
import com.nornerix.kshare.models.clsMarket;
import com.nornerix.kshare.models.clsNews;
import com.nornerix.kshare.util.Constants;
import com.nornerix.kshare.util.FileUtility;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher: lists the markets and news from the server and opens Chat History. Pictures
 * shared from another app put the market list in share mode.
 */
public class MainActivity extends RuntimePermissionsActivity {
    /**
     * markets and news are the lists the adapters display, and the callbacks add to them in place.
     */
    RecyclerView marketList, newsList;
    ArrayList<clsMarket> markets = new ArrayList<>();
    ArrayList<clsNews> news = new ArrayList<>();
    MarketAdapter marketAdapter;
    NewsAdapter newsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check returns before setContentView, so no views or requests are created for a user
        // who is not signed in.
        if (SaveSharedPreference.getUserName(getApplicationContext()).length() == 0) {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        boolean share = false;
        Intent intent = getIntent();
        if (intent.getType() != null && intent.getType().startsWith("image/")) {
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                // Share mode is set only when the stream opens; if openInputStream throws
                // FileNotFoundException, share stays false and the list opens normally.
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                try {
                    MyConstants.selectedImageBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                    share = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                // The list is cleared first, so URIs left from an earlier share are not uploaded
                // again.
                Constants.uries.clear();
                Constants.uries.addAll(uris);
                // Here share is set without opening the URIs; unreadable ones are met only later,
                // when they are uploaded.
                share = true;
            }
        }

        marketList = findViewById(R.id.market_list);
        marketList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // The adapter receives the share flag and the same markets list that the callback below
        // fills.
        marketAdapter = new MarketAdapter(markets, share, this);
        marketList.setAdapter(marketAdapter);

        newsList = findViewById(R.id.news_list);
        newsList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        newsAdapter = new NewsAdapter(news, this);
        newsList.setAdapter(newsAdapter);

        Button btnHistory = findViewById(R.id.btnChatHistory);
        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ChatHistoryActivity.class));
            }
        });

        // The static list is set before requestPermission, which asks for the permissions in it.
        RuntimePermissionsActivity.permissions = new String[]{Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermission();

        KShare.getClient(Constants.REMOTE_SERVER_URL).createGetArray("api/markets").enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The rows are appended to the list the adapter already holds, so
                    // notifyDataSetChanged is enough to redraw it.
                    markets.addAll(Arrays.asList(new Gson().fromJson(response.body(), clsMarket[].class)));
                    marketAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT).show();
            }
        });

        KShare.getClient(Constants.REMOTE_SERVER_URL).createGetArray("api/news").enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // News loads in the same way as markets, but a failed or empty reply is
                    // ignored without a toast.
                    news.addAll(Arrays.asList(new Gson().fromJson(response.body(), clsNews[].class)));
                    newsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
            }
        });
    }

    /** Makes the KShare folders that the chat screens keep pictures in. */
    @Override
    public void onPermissionsGranted(int requestCode) {
        // Two folders are made under KShare, one for sent and one for received pictures.
        FileUtility.makeDirectory("KShare/Sent");
        FileUtility.makeDirectory("KShare/Received");
    }
}
