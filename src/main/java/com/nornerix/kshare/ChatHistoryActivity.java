/*
 * Lists the markets that have chat messages stored locally. GetMessages reads message rows from
 * the database helper while a non-cancelable progress dialog shows, turns each row into a
 * clsMarket holding only the market name and id, and binds that list to a MarketAdapter2. Back, or
 * any menu item, just finishes the activity, and onDestroy dismisses a dialog that is still
 * showing.
 */
package com.nornerix.kshare;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornerix.kshare.adapters.MarketAdapter2;
import com.nornerix.kshare.helpers.DBHelper;
import com.nornerix.kshare.models.clsMarket;
import com.nornerix.kshare.models.clsMessage;

import java.util.ArrayList;

public class ChatHistoryActivity extends AppCompatActivity {
    ArrayList<clsMarket> values;
    DBHelper sQLiteHelper;
    RecyclerView recyclerView,recyclerView2;
    ProgressDialog pDialog;
    MarketAdapter2 marketAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle( "Chat History");
        recyclerView = findViewById(R.id.chat_list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        new GetMessages().execute();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        pDialog=null;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item selected, the up arrow included, finishes the activity.
        finish();
        return true;
    }
    @Override
    public void onBackPressed() {
        finish();
    }

    private class GetMessages extends AsyncTask<Void, Void, ArrayList<clsMarket>> {


        protected void onPreExecute() {
            super.onPreExecute();
            //progress bar
            Log.d("KSH","1");
            pDialog = new ProgressDialog(ChatHistoryActivity.this);
            pDialog.setMessage("Loading...");
            pDialog.setCancelable(false);
            pDialog.show();

            Log.d("KSH","2");

            sQLiteHelper = new DBHelper(getApplicationContext());
            Log.d("KSH","3");

        }

        protected ArrayList<clsMarket> doInBackground(Void... args) {
            Log.d("KSH","4");
            // Conversion runs on the background thread, one clsMarket per returned row with no
            // duplicate filtering here, so any grouping comes from getAllMessagesGroupMarket.
            ArrayList<clsMessage> allMessages = sQLiteHelper.getAllMessagesGroupMarket();
            ArrayList<clsMarket> markets = new ArrayList<>();
            for (int i = 0; i < allMessages.size(); i++) {
                    clsMessage msg = allMessages.get(i);
                    clsMarket m1 = new clsMarket();
                    m1.name = msg.market_name;
                    m1.id = msg.market_id;
                    markets.add(m1);
            }

            return markets;
        }

        protected void onPostExecute(ArrayList<clsMarket> values1) {
            Log.d("KSH","5");

            if (values1 != null) {
                Log.d("KSH","6");

                // The adapter takes the list first and the activity second, and no periodic
                // refresh follows on this screen.
                marketAdapter = new MarketAdapter2(values1,ChatHistoryActivity.this);
                recyclerView.setAdapter(marketAdapter);


            }
            Log.d("KSH","7");


            // Dismissed after binding; onDestroy covers an activity closed while loading.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

}
