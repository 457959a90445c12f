/*
 * Binds each market to a row showing its name and its open and close times, and reacts only to
 * taps on the send icon. With flag true, a tap stores the market's id and name in static
 * MyConstants fields, then opens the chat in share mode if Constants.uries holds any items, or the
 * image crop screen if it is empty. With flag false, a tap opens a plain chat for that market.
 * Binding and the item count both read marketList.
 */
package com.nornerix.kshare.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornerix.kshare.ChatActivity;
import com.nornerix.kshare.ImageCropActivity;
import com.nornerix.kshare.R;
import com.nornerix.kshare.helpers.MyConstants;
import com.nornerix.kshare.models.clsMarket;
import com.nornerix.kshare.util.Constants;

import java.util.ArrayList;

/**
 * Lists markets and opens either a share flow or a plain chat for the tapped one. Every screen is
 * started with request code Constants.REQUEST_FLOW, so the host activity gets the result back in
 * onActivityResult.
 */
public class MarketAdapter extends RecyclerView.Adapter<MarketAdapter.MyViewHolder> {

    boolean isReadonly;
    /**
     * Set once in the constructor; true selects the share flow on tap, false selects a plain chat.
     */
    boolean flag = false;
    Activity act;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView txttime, txttitle, txtbettingstatus;
        public ImageView imgsend;


        public MyViewHolder(View view) {
            super(view);
            txttime = view.findViewById(R.id.time);
            txttitle = view.findViewById(R.id.title);
            txtbettingstatus = view.findViewById(R.id.txtbettingstatus);
            imgsend = view.findViewById(R.id.imgsend);
        }
    }


    private ArrayList<clsMarket> marketListFiltered;
    private ArrayList<clsMarket> marketList;

    /**
     * Both list fields hold the caller's list object, which is not copied, so later changes by the
     * caller show up only once the adapter is notified.
     */
    public MarketAdapter(ArrayList<clsMarket> marketList, boolean flag, Activity act) {
        this.marketList = marketList;
        this.marketListFiltered = marketList;
        this.flag = flag;
        this.act = act;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.market_list_single_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The position indexes marketList directly, so it must lie within that list's current
        // size.
        final clsMarket market = marketList.get(position);
        holder.txttitle.setText(market.name);
        // For start_time "10:00" and end_time "11:30" the row reads "Open :10:00 - Close:11:30".
        holder.txttime.setText("Open :" + market.start_time + " - Close:" + market.end_time);

        holder.imgsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flag) {
                    // The "" + prefix stores a String even for a non-String id, and a null becomes
                    // the text "null". The values are written before either branch, so they stay
                    // set for whichever screen opens next.
                    MyConstants.market_id = "" + market.id;
                    MyConstants.market_name = "" + market.name;
                    // Items already waiting to be shared go straight to the chat, marked with
                    // "yes". With none, the user first passes through the crop screen.
                    if (Constants.uries.size() > 0) {
                        Intent intent = new Intent(act.getApplicationContext(), ChatActivity.class);
                        intent.putExtra(Constants.UID, market.id);
                        intent.putExtra(Constants.UNAME, market.name);
                        intent.putExtra(Constants.UMSHARE, "yes");
                        act.startActivityForResult(intent, Constants.REQUEST_FLOW);

                    } else {
                        Intent intent = new Intent(act.getApplicationContext(), ImageCropActivity.class);
                        act.startActivityForResult(intent, Constants.REQUEST_FLOW);
                    }
                } else {
                    Intent intent = new Intent(act.getApplicationContext(), ChatActivity.class);
                    intent.putExtra(Constants.UID, market.id);
                    intent.putExtra(Constants.UNAME, market.name);
                    // An empty value marks a plain chat, as opposed to "yes" in the share branch.
                    intent.putExtra(Constants.UMSHARE, "");
                    act.startActivityForResult(intent, Constants.REQUEST_FLOW);
                }
            }
        });
    }

    public int getItemCount() {
        return marketList.size();
    }
}
