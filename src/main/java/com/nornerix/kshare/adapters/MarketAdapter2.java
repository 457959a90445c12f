/*
 * Lists markets by name only and opens ChatActivity2 for the tapped market, passing its id and
 * name. It reuses the same row layout as the market list with the send icon. The time, status and
 * top layout are hidden on every bind.
 */
package com.nornerix.kshare.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornerix.kshare.ChatActivity2;
import com.nornerix.kshare.R;
import com.nornerix.kshare.models.clsMarket;
import com.nornerix.kshare.util.Constants;

import java.util.ArrayList;

public class MarketAdapter2 extends RecyclerView.Adapter<MarketAdapter2.MyViewHolder> {

    Activity act;


    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView txttime, txttitle, txtbettingstatus;
        public ImageView imgsend;
        public LinearLayout topll;


        public MyViewHolder(View view) {
            super(view);
            topll = view.findViewById(R.id.topll);
            txttime = view.findViewById(R.id.time);
            txttitle = view.findViewById(R.id.title);
            txtbettingstatus = view.findViewById(R.id.txtbettingstatus);
            imgsend = view.findViewById(R.id.imgsend);
        }
    }


    private ArrayList<clsMarket> marketListFiltered;
    private ArrayList<clsMarket> marketList;

    /**
     * Both list fields reference the caller's list without copying it. Binding and the item count
     * read marketList.
     */
    public MarketAdapter2(ArrayList<clsMarket> marketList, Activity act) {
        this.marketList = marketList;
        this.marketListFiltered = marketList;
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
        final clsMarket market = marketList.get(position);
        holder.txttitle.setText(market.name);
        // INVISIBLE rather than GONE keeps the space of the hidden views, so rows keep the full
        // height of the shared layout.
        holder.txttime.setVisibility(View.INVISIBLE);
        holder.topll.setVisibility(View.INVISIBLE);
        holder.txtbettingstatus.setVisibility(View.INVISIBLE);

        // The listener sits on the whole row, not on imgsend, so a tap anywhere in the row opens
        // the chat.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No "umshare" extra is sent here. The result comes back with request code REQUEST_FLOW.
                Intent intent = new Intent(act.getApplicationContext(), ChatActivity2.class);
                intent.putExtra(Constants.UID, market.id);
                intent.putExtra(Constants.UNAME, market.name);
                act.startActivityForResult(intent, Constants.REQUEST_FLOW);
            }
        });

    }

    public int getItemCount() {
        return marketList.size();
    }
}
