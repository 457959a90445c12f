/*
 * Shows news rows: the name goes into the view found as time, the result into the title view, and
 * strtime in parentheses into the status view. A null result or strtime shows "--". A non-null
 * bgcolor is parsed as an integer colour and used as the row background.
 */
package com.nornerix.kshare.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornerix.kshare.R;
import com.nornerix.kshare.models.clsNews;

import java.util.ArrayList;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.MyViewHolder> {

    boolean isReadonly;
    Activity act;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView txttime, txttitle, txtbettingstatus;
        public LinearLayout llyout;
        public ImageView imgsend;


        public MyViewHolder(View view) {
            super(view);
            txttime = view.findViewById(R.id.time);
            txttitle = view.findViewById(R.id.title);

            txtbettingstatus = view.findViewById(R.id.txtbettingstatus);
            llyout = view.findViewById(R.id.lloyut);
        }
    }


    private ArrayList<clsNews> newsListFiltered;
    private ArrayList<clsNews> newsList;

    /**
     * Both list fields reference the caller's list without copying it. Binding and the item count
     * read newsList.
     */
    public NewsAdapter(ArrayList<clsNews> newsList, Activity act) {
        this.newsList = newsList;
        this.newsListFiltered = newsList;
        this.act = act;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.news_list_single_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final clsNews news = newsList.get(position);
        // The name is shown in the view found by R.id.time, not in the title view.
        holder.txttime.setText(news.name);
        if (news.result != null) {
            holder.txttitle.setText(news.result);
        } else {
            holder.txttitle.setText("--");
        }
        if (news.strtime != null) {
            // For strtime "10:30" the view shows "(10:30)".
            holder.txtbettingstatus.setText("(" + news.strtime + ")");
        } else {
            holder.txtbettingstatus.setText("--");
        }

        if (news.bgcolor != null) {
            // bgcolor must be a decimal integer holding an ARGB colour. For example, "-16777216"
            // is 0xFF000000, opaque black. A hex string such as "#FF0000" makes parseInt throw
            // NumberFormatException. When bgcolor is null, the background is left as set on a
            // recycled row.
            holder.llyout.setBackgroundColor(Integer.parseInt(news.bgcolor));
        }
    }

    public int getItemCount() {
        return newsList.size();
    }
}
