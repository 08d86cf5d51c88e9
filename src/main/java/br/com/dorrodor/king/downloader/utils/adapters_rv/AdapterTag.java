/*
 * Shows a list of tag strings as upper-cased rows and opens a tag screen when one is tapped. The
 * list given to the constructor is kept as is, not copied, so add appends to it and notifies only
 * the new last row. A tap reads the tag from that list at the tapped position and hands the
 * fragment built for it to the host activity, which must be Main.
 */
package br.com.dorrodor.king.downloader.utils.adapters_rv;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.utils.FragControl;

import java.util.List;

public class AdapterTag extends RecyclerView.Adapter<AdapterTag.MyViewHolder> {
    private Activity mContext;
    private Fragment fragment;

    private List<String> mList;
    private LayoutInflater mLayoutInflater;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle;
        public View view;

        public MyViewHolder(View view) {
            super(view);
            txtTitle = (TextView) view.findViewById(R.id.txtTag);
            this.view = view;
        }
    }

    public AdapterTag(Activity context, Fragment fragment, List<String> list) {
        this.mList = list;
        // The inflater comes from the activity, so context must be non-null; one inflater serves
        // every row.
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.fragment = fragment;
    }

    @Override
    public AdapterTag.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_tag, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(AdapterTag.MyViewHolder holder, final int position) {
        // Upper-casing is for display only; the click handler reads the original string from
        // mList.
        holder.txtTitle.setText(mList.get(position).toUpperCase());

        // The listener keeps the bind-time position and calls mList.get(position) on each tap, so
        // it opens whatever tag the list holds at that index when tapped; the cast to Main throws
        // ClassCastException for any other activity.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) mContext).itemClicado(-1, 728, FragControl.getTagFlag(mList.get(position)), true, false, true);
            }
        });

    }


    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void add(String tag) {
        mList.add(tag);
        // The new tag is always the last item: with 3 tags it lands at index 3, and only that row
        // is inserted.
        notifyItemInserted(mList.size() - 1);
    }
}
