/*
 * Shows a list of Appnext ads in a RecyclerView, one item_ad row per ad with its title and image.
 * Binding a row reports an impression for every sixth position. Binding also wires a tap that
 * starts AppIstallService, reports the click through the host's api and stores the ad's package
 * with DAO. The Activity passed in must be Main, since both reports cast mContext to it.
 */
package br.com.dorrodor.king.downloader.utils.adapters_rv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.services.AppIstallService;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

import com.appnext.appnextsdk.API.AppnextAd;

import java.util.List;

public class AdapterAD extends RecyclerView.Adapter<AdapterAD.MyViewHolder> {

    private List<AppnextAd> mListAds;
    private LayoutInflater mLayoutInflater;
    private Activity mContext;
    private Fragment fragment;

    /**
     * The list is kept by reference, so the caller's later changes show up only after it notifies
     * the adapter.
     */
    public AdapterAD(Activity mContext, Fragment fragment, List<AppnextAd> mListAds) {
        this.mListAds = mListAds;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = mContext;
        this.fragment = fragment;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_ad, parent, false);

        return new MyViewHolder(view);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public View view;
        public TextView txtTitle;

        public MyViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.ivAD);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);

            view = itemView;
        }

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final AppnextAd ad = mListAds.get(position);
        AlertUtil.log("ad.getAdDescription()",ad.getAdDescription());
        holder.txtTitle.setText(ad.getAdTitle());
        Control.setFoto(ad.getImageURL(),holder.imageView,fragment,true);
        // Only positions 0, 6, 12 and so on report an impression; position 7 gives 7 % 6 = 1 and
        // reports nothing. The check runs on every bind, so a row scrolled back into view reports
        // again.
        if(position % 6 == 0){
            ((Main)mContext).api.adImpression(ad);
        }


        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent istall = new Intent(mContext,AppIstallService.class);
                mContext.startService(istall);
                ((Main)mContext).api.adClicked(ad);
                // A new DAO is opened for each tap and closed right after the insert, so no
                // connection outlives the handler.
                DAO dao = new DAO(mContext);
                dao.insertAdClick(ad.getAdPackage());
                dao.close();
            }
        });


    }

    @Override
    public int getItemCount() {
        // Reads the list directly, so it must not be null here.
        return mListAds.size();
    }

}
