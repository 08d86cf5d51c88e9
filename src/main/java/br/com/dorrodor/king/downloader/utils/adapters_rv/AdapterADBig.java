/*
 * Shows Appnext ads in the larger native_ad layout with title, description, store rating and
 * download count. As in AdapterAD, binding reports an impression for every sixth position. Here a
 * tap only reports the click through the host's api, with no service start or database write. The
 * Activity passed in must be Main for those casts to succeed.
 */
package br.com.dorrodor.king.downloader.utils.adapters_rv;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

import com.appnext.appnextsdk.API.AppnextAd;

import java.util.List;

public class AdapterADBig extends RecyclerView.Adapter<AdapterADBig.MyViewHolder> {

    private List<AppnextAd> mListAds;
    private LayoutInflater mLayoutInflater;
    private Activity mContext;
    Fragment fragment;

    public AdapterADBig(Activity mContext,Fragment fragment, List<AppnextAd> mListAds) {
        this.mListAds = mListAds;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = mContext;
        this.fragment = fragment;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.native_ad, parent, false);

        return new MyViewHolder(view);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public View view;
        public TextView txtTitle,txtSubTitle,txtDown,txtAction;

        public MyViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.iv);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            txtSubTitle = (TextView) itemView.findViewById(R.id.txtSubTitle);
            txtDown = (TextView) itemView.findViewById(R.id.txtDown);
            txtAction = (TextView) itemView.findViewById(R.id.txtAction);


            view = itemView;
        }

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final AppnextAd ad = mListAds.get(position);
        AlertUtil.log("titleAda",ad.getAdTitle());
        holder.txtTitle.setText(ad.getAdTitle());
        holder.txtSubTitle.setText(ad.getAdDescription());
        // The empty-string prefix turns the rating into text before setText.
        holder.txtAction.setText(""+ad.getStoreRating());
        // A null download count leaves the field empty rather than printing it.
        holder.txtDown.setText(ad.getStoreDownloads() != null ? ""+ad.getStoreDownloads() : "");
        Control.setFoto(ad.getImageURL(),holder.imageView,fragment,true);
        // Positions 0, 6, 12 and so on report an impression; position 13 gives 13 % 6 = 1 and is
        // skipped, and each rebind of a matching row reports again.
        if(position % 6 == 0){
            ((Main)mContext).api.adImpression(ad);
        }



        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main)mContext).api.adClicked(ad);
            }
        });


    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView binds no rows and onBindViewHolder
        // never reads it.
        if(mListAds == null){
            return 0;
        }else{
            return mListAds.size();
        }

    }

}
