/*
 * Feeds the home screen's vertical list, where each MainItem becomes one row: a titled horizontal
 * strip, a list or grid of playlists, tags or history, or a container holding a banner AdView. An
 * item's tipo is both its view type and its bind key, so onCreateViewHolder, MyViewHolder and
 * onBindViewHolder branch on the same values and must stay in step. Each bind builds a fresh inner
 * adapter over the item's itens. Rows come in through the two add methods, which drop non-banner
 * items with no itens, and removeAd clears every banner row.
 */
package br.com.dorrodor.king.downloader.utils.adapters_rv;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.fragmentactivity.HistoricoFrag;
import br.com.dorrodor.king.downloader.interfaces.ScrollLastListener;
import br.com.dorrodor.king.downloader.models.MainItem;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class AdapterMain extends RecyclerView.Adapter<AdapterMain.MyViewHolder> {
    /**
     * Public; add creates a new list here when it is null. Each change made through this class is
     * followed by the matching notifyItem call, so RecyclerView's positions stay in line with the
     * list.
     */
    public List<MainItem> mainItems;
    private android.support.v4.app.Fragment fragment;
    private LayoutInflater mLayoutInflater;
    /**
     * Told when a horizontal strip is scrolled to its last fully visible item; see
     * bindItemListHorizontal.
     */
    private ScrollLastListener scrollLastListener;

    public AdapterMain(android.support.v4.app.Fragment fragmentMain, List<MainItem> mainItems, ScrollLastListener scrollLastListener) {
        this.scrollLastListener = scrollLastListener;
        this.mainItems = mainItems;
        // The fragment must be attached to an activity at construction time, since the inflater
        // comes from that activity.
        this.mLayoutInflater = (LayoutInflater) fragmentMain.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragment = fragmentMain;
    }

    // View types: 129 = tags, 765 = banner ad, 654 = playlists
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // A tipo outside these branches leaves v null, so every item added must carry one of the
        // handled types.
        View v = null;
        if (viewType == Constants.TOP_DEEZER || viewType == Constants.TOP_YOUT || viewType == Constants.RECOMENDADO) {
            v = mLayoutInflater.inflate(R.layout.item_recyclerview, viewGroup, false);

        } else if (viewType == Constants.ADS || viewType == 129) {
            v = mLayoutInflater.inflate(R.layout.list_item_main, viewGroup, false);

        } else if (viewType == 765) {
            AlertUtil.log("adViewMain", "created");
            v = mLayoutInflater.inflate(R.layout.item_admob, viewGroup, false);

        } else if (viewType == Constants.HISTORICO || viewType == 654) {
            v = mLayoutInflater.inflate(R.layout.list_item_main, viewGroup, false);
        }

        return new MyViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int position) {
        // These branches mirror onCreateViewHolder; getItemViewType returns the same tipo, so the
        // holder has the fields the bind helper touches.
        MainItem item = mainItems.get(position);
        if (item.tipo == Constants.TOP_DEEZER || item.tipo == Constants.TOP_YOUT || item.tipo == Constants.RECOMENDADO) {
            bindItemListHorizontal(item, myViewHolder);
        } else if (item.tipo == Constants.ADS) {
            bindItemListAds(item, myViewHolder);
        } else if (item.tipo == 765) {
            // A banner item carries its AdView as the first entry of itens.
            addBanner(myViewHolder.llBanner, (AdView) item.itens.get(0));
        } else if (item.tipo == Constants.HISTORICO) {
            bindItemHistoric(item, myViewHolder);
        } else if (item.tipo == 654) {
            bindItemPlaylist(item, myViewHolder);
        } else if (item.tipo == 129) {
            bindItemTags(item, myViewHolder);
        }

    }

    private void bindItemListAds(MainItem item, MyViewHolder myViewHolder) {
        // A new inner adapter on each bind, so a recycled holder shows the current item's itens
        // and not those of the item it last showed.
        AdapterAD adapterAD = new AdapterAD(fragment.getActivity(), fragment, item.itens);
        myViewHolder.rv.setAdapter(adapterAD);
        myViewHolder.txtTitle.setText(item.title);
    }

    private void bindItemHistoric(MainItem item, MyViewHolder myViewHolder) {
        AdapterArtistasNet adapterTop = new AdapterArtistasNet(fragment.getActivity(), fragment, item.itens, Constants.MUS);
        myViewHolder.rv.setAdapter(adapterTop);
        myViewHolder.txtTitle.setText(item.title);
    }

    private void bindItemPlaylist(MainItem item, MyViewHolder myViewHolder) {
        // The grid this adapter is drawn in is set up in MyViewHolder.
        AdapterTop adapterTop = new AdapterTop(fragment.getActivity(), fragment, item.itens, 654);
        myViewHolder.rv.setAdapter(adapterTop);
        // The title is hidden here and never made visible again, which holds up because holders
        // are reused only within the same view type, so a titled row never gets a holder from this
        // branch.
        myViewHolder.txtTitle.setVisibility(View.GONE);
    }

    private void bindItemTags(MainItem item, MyViewHolder myViewHolder) {
        AdapterTag adapterTag = new AdapterTag(fragment.getActivity(), fragment, item.itens);
        myViewHolder.rv.setAdapter(adapterTag);
        myViewHolder.txtTitle.setVisibility(View.GONE);
    }

    private void bindItemListHorizontal(final MainItem item, final MyViewHolder myViewHolder) {
        AdapterRecomendado adapterRecomendado = new AdapterRecomendado(fragment.getActivity(), fragment, item.itens);
        myViewHolder.rv.setAdapter(adapterRecomendado);
        // setOnScrollListener keeps a single listener, so a rebind replaces the old one rather
        // than stacking another.
        myViewHolder.rv.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                // Fires when the last item is fully shown: with 10 itens, a last completely
                // visible position of 9 gives 9 + 1 = 10. The test runs on every onScrolled call,
                // so onLast can be raised several times while scrolling near the end.
                if (item.itens.size() == layoutManager.findLastCompletelyVisibleItemPosition() + 1) {
                    // The holder and tipo are handed over, identifying which row reached its end.
                    scrollLastListener.onLast(myViewHolder, item.tipo);
                }
            }
        });
        myViewHolder.txtTitle.setText(item.title);
        myViewHolder.txtVerMais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title test comes first, so a strip titled with the history string opens the
                // history screen whatever its tipo; the three type branches each open the items
                // screen built from the same tipo and itens.
                if (item.title.equals(fragment.getActivity().getString(R.string.historico))) {
                    ((Main) fragment.getActivity()).itemClicado(R.id.itemHistorico, Constants.HISTORICOFRAG, new HistoricoFrag(), false, true, false);
                } else if (item.tipo == Constants.TOP_DEEZER) {
                    ((Main) fragment.getActivity()).itemClicado(-1, Constants.ITEMSFRAG, FragControl.getItems(item.tipo, item.itens), true, false, false);
                } else if (item.tipo == Constants.TOP_YOUT) {
                    ((Main) fragment.getActivity()).itemClicado(-1, Constants.ITEMSFRAG, FragControl.getItems(item.tipo, item.itens), true, false, false);
                } else if (item.tipo == Constants.RECOMENDADO) {
                    ((Main) fragment.getActivity()).itemClicado(-1, Constants.ITEMSFRAG, FragControl.getItems(item.tipo, item.itens), true, false, false);
                }
            }
        });

    }


    @Override
    public int getItemViewType(int position) {
        // As the tipo doubles as view type, RecyclerView pools holders per tipo and reuses a
        // banner holder only for another banner.
        return mainItems.get(position).tipo;
    }

    @Override
    public int getItemCount() {
        return mainItems.size();
    }

    public void add(final MainItem item) {
        if (mainItems == null) {
            mainItems = new ArrayList<>();
        }

        // && binds tighter than ||: a 765 item is added even without itens, any other only with a
        // non-empty itens list; anything else is dropped with no notify.
        if (item.tipo == 765 || item.itens != null && item.itens.size() > 0) {
            mainItems.add(item);
            notifyItemInserted(mainItems.size() - 1);
        }
    }

    public void add(final int index, final MainItem item) {

        try {
            // Inserting at index pushes the current entry down, so this refuses a banner that
            // would land right above another banner. An index past the end throws here, is only
            // printed, and the code below still runs.
            if (item.tipo == 765 && mainItems.get(index).tipo == 765) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // An empty non-banner item goes to add(item), which drops it by the same test.
            if (item.tipo != 765 && (item.itens == null || item.itens.size() <= 0)) {
                add(item);
            } else {
                // With 3 rows and index 5 this throws IndexOutOfBoundsException and the catch
                // appends the item at position 3 instead; index 3 itself is valid and appends
                // directly.
                mainItems.add(index, item);
                notifyItemInserted(index);
            }
        } catch (IndexOutOfBoundsException e) {
            add(item);
            e.printStackTrace();
        }

    }


    public void remove(int position) {
        // position must be within the list; nothing here checks it.
        mainItems.remove(position);
        notifyItemRemoved(position);
    }

    public void removeAd() {
        // After a removal the index steps back, so a banner right after a removed one is also
        // removed.
        for (int i = 0; i < mainItems.size(); i++) {
            if (mainItems.get(i).tipo == 765) {
                mainItems.remove(i);
                notifyItemRemoved(i);
                i--;
            }
        }
    }

    /**
     * A banner holder can be rebound, and the same AdView can move between holders, so the
     * container is emptied first and the ad detached from its old parent, since Android refuses to
     * add a view that already has a parent. Any failure is only printed.
     */
    private void addBanner(LinearLayout llBanner, AdView adView) {
        try {
            if (llBanner.getChildCount() > 0) {
                llBanner.removeAllViews();
            }
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            llBanner.addView(adView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Looks up only the views its view type uses: a 765 holder sets llBanner alone, leaving the
     * text, list and progress fields null.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle, txtVerMais;
        public RecyclerView rv;
        public View view;
        public LinearLayout llBanner;
        public ProgressBar progressBar;

        public MyViewHolder(View itemView, int tipo) {
            super(itemView);

            if (tipo == 765) {
                AlertUtil.log("adViewMain", "show");

                llBanner = (LinearLayout) itemView.findViewById(R.id.llAdmob);

            } else {
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtVerMais = (TextView) itemView.findViewById(R.id.txtVerMais);
                progressBar = (ProgressBar) itemView.findViewById(R.id.pbRecomendado);


                if (tipo == Constants.TOP_DEEZER || tipo == Constants.TOP_YOUT || tipo == Constants.RECOMENDADO) {
                    rv = (RecyclerView) itemView.findViewById(R.id.rvRecomendado);
                } else if (tipo == Constants.ADS || tipo == 129) {
                    rv = (RecyclerView) itemView.findViewById(R.id.recyclerView);
                } else if (tipo == Constants.HISTORICO || tipo == 654) {
                    rv = (RecyclerView) itemView.findViewById(R.id.recyclerView);
                }

                // Each non-banner tipo reaching here must match one of the branches above, or rv
                // is null at this call.
                rv.setHasFixedSize(true);

                // Type 654 gets a grid of 3 columns in landscape and 2 in portrait; the
                // orientation is read once, when the holder is made.
                if (tipo == 654) {
                    if (fragment.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        rv.setLayoutManager(new GridLayoutManager(fragment.getContext(), 3));
                    } else {
                        rv.setLayoutManager(new GridLayoutManager(fragment.getContext(), 2));
                    }
                } else {
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(fragment.getContext());
                    // Since 654 already took the grid branch, only HISTORICO gets a vertical list
                    // here; every other type scrolls horizontally.
                    if (tipo == Constants.HISTORICO || tipo == 654) {
                        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    } else {
                        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    }
                    rv.setLayoutManager(linearLayoutManager);
                }
            }


            this.view = itemView;

        }
    }
}
