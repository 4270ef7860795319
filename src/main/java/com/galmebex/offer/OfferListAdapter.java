/*
 * Backs the offer list RecyclerView. Each row shows an offer's first image, title and date range,
 * plus a marker driven by a read flag stored through Sql_Entries. Binding looks up the row's flag.
 * Tapping a row while online sets the flag to 1 for every offer with the same job ID, rebinds all
 * rows so the markers update, and pushes an OfferContentFragment for the tapped offer. The view
 * field holds the most recently inflated row and supplies the context for Picasso, the database
 * and the connectivity check.
 */
package com.galmebex.offer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.offer.data_model.ReadCheck;
import com.galmebex.offer.data_model.ValidOffer;

import java.util.ArrayList;

public class OfferListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
      /*--------------------State--------------------*/
    private static final String TAG = "OfferListAdapter";

    /*--------------------immediate variable--------------------*/
    private View view;

    /*--------------------Array--------------------*/
    ArrayList<ValidOffer> validOfferData = new ArrayList<>();
    /**
     * Holds the image list of the row bound last; each bind rewrites it.
     */
    ArrayList<ValidOffer.ImageURLList> validOfferImage = new ArrayList<>();
    ArrayList<ReadCheck> databaseList = new ArrayList<>();

    /*--------------------variable--------------------*/
    String beg, end;
    
    /*--------------------Internet connection define--------------------*/
    public ConnectivityManager connectivityManager;
    NetworkInfo wifiInfo;
    /**
     * Result of the last check that completed. It stays false until one succeeds.
     */
    boolean connected = false;

    /*--------------------onCreate--------------------*/
    public OfferListAdapter(ArrayList<ValidOffer> validOfferData) {
        // Keeps the caller's list itself, so later changes to it show on the next bind. The same
        // list is passed on to the detail fragment.
        this.validOfferData = validOfferData;
    }

    /*--------------------onCreate--------------------*/

    /*--------------------RecyclerView--------------------*/
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each inflation replaces view, so it always refers to the newest row.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adpter_offer_list, parent, false);
        MainFragmentViewHolder holder = new MainFragmentViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        String begtime = validOfferData.get(position).getBegTm();
        String endtime = validOfferData.get(position).getEndTm();

        // beg and end are fields shared by all rows. When begTm is null they keep the previous
        // row's values, and the time text below is then left empty instead.
        if (validOfferData.get(position).getBegTm() != null) {
            // The YYYYMMDD digits ABCDEFGH become ABCD/EF/GH.
            beg = begtime.substring(0, 4) + "/" + begtime.substring(4, 6) + "/" + begtime.substring(6, 8);
            end = endtime.substring(0, 4) + "/" + endtime.substring(4, 6) + "/" + endtime.substring(6, 8);
        }

        if (holder instanceof MainFragmentViewHolder) {

            validOfferImage = validOfferData.get(position).getImageURLList();
            
            // An empty image list is treated like a missing first URL. With no
            // first URL the row shows the launcher icon and keeps its old title and time texts.
            if(!validOfferImage.isEmpty() && validOfferImage.get(0).getImageURLList() != null){
                Picasso.with(view.getContext()).load(validOfferImage.get(0).getImageURLList()).into(((MainFragmentViewHolder) holder).mainImg);
                ((MainFragmentViewHolder) holder).titleTv.setText(validOfferData.get(position).getTitle());
                ((MainFragmentViewHolder) holder).timeTv.setText(begtime != null ? beg + " - " + end : "");

                //init db
                Sql_Entries dataBase = new Sql_Entries(view.getContext());

                //check db contain data of not
                databaseList = dataBase.getAll();
                // The marker is set only when the table has entries. With an empty table, the
                // marker keeps whatever visibility the recycled row had. A flag of 0 shows the
                // marker, and any other value hides it.
                if (databaseList.size() != 0) {
                    //check archived
                    if (dataBase.get(validOfferData.get(position).getJobId()).getReadCheck() == 0) {
                        ((MainFragmentViewHolder) holder).readableTv.setVisibility(View.VISIBLE);
                    } else {
                        ((MainFragmentViewHolder) holder).readableTv.setVisibility(View.GONE);

                    }
                }
            }else{
                ((MainFragmentViewHolder) holder).mainImg.setImageResource(R.drawable.ic_launcher);
            }

        }
    }

    @Override
    public int getItemCount() {
        return validOfferData.size();
    }

    /*--------------------RecyclerView--------------------*/

    /*--------------------儲存每個 layout 中的 WidgetItem part--------------------*/
    class MainFragmentViewHolder extends RecyclerView.ViewHolder {
        ImageView mainImg;
        TextView titleTv, timeTv, readableTv;

        public MainFragmentViewHolder(View itemView) {
            super(itemView);
            mainImg = (ImageView) itemView.findViewById(R.id.adapter_pushofferlist_mainImg);
            titleTv = (TextView) itemView.findViewById(R.id.adapter_pushofferlist_titleTv);
            timeTv = (TextView) itemView.findViewById(R.id.adapter_pushofferlist_timeTv);
            readableTv = (TextView) itemView.findViewById(R.id.adapter_pushofferlist_readable_tv);

            // The listener is attached once per holder, so it calls getLayoutPosition at click
            // time to find the row shown now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // An offline tap shows the wifi_error toast and does nothing else.
                    if (!isOnline()) {
                        Toast.makeText(view.getContext(), view.getResources().getString(R.string.wifi_error), Toast.LENGTH_SHORT).show();
                    } else {
                        //init db
                        Sql_Entries dataBase = new Sql_Entries(view.getContext());

                        //update db
                        for (int i = 0; i < validOfferData.size(); i++) {
                            // Compares the tapped row's job ID with every entry's, so entries with
                            // duplicate job IDs are all marked.
                            if (validOfferData.get(getLayoutPosition()).getJobId().equals(validOfferData.get(i).getJobId().toString())) {
                                // Writes flag 1, which hides the marker on the next bind.
                                ReadCheck readCheck = new ReadCheck(validOfferData.get(i).getJobId().toString(), 1);
                                dataBase.update(readCheck, validOfferData.get(i).getJobId().toString());
                            }
                        }
                        // Rebinds every row so the marker change is drawn at once.
                        notifyDataSetChanged();

                        //open fragment
                        OfferContentFragment fragment = new OfferContentFragment();
                        Bundle bundle = new Bundle();
                        // The detail screen receives the full list plus the tapped index.
                        bundle.putSerializable("dataArray", validOfferData);
                        bundle.putInt("POSITION", getLayoutPosition());
                        // The detail fragment is added on top of the list rather than replacing
                        // it, and goes on the back stack, so Back returns to the list.
                        fragment.setArguments(bundle);
                        ((OfferActivity) view.getContext()).getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.translate_l2, R.anim.translate_l1)
                                .add(R.id.activity_offer_main_fragment, fragment, TAG)
                                .addToBackStack(TAG)
                                .commit();

                    }

                }
            });

        }
    }
    /*--------------------儲存每個 layout 中的 WidgetItem part--------------------*/

    /*--------------------Internet connection check--------------------*/
    public boolean isOnline() {
        try {
            // Uses the latest row view's context. If no row has been inflated yet, the exception
            // is logged and the previous result is returned.
            connectivityManager = (ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiInfo = connectivityManager.getActiveNetworkInfo();
            // Counts as connected only when there is an active network that is both available and
            // connected.
            connected = wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected();
        } catch (Exception e) {
            Log.v("connectivity", e.toString());
        }

        return connected;
    }
    /*--------------------Internet connection check--------------------*/
}
