/*
 * Builds a home screen of music sections on one background thread: local recommendations, a
 * most-popular music chart from the YouTube Data API, a Deezer chart and, for users with no active
 * paid days, a row of Appnext ads. The trending and Deezer loaders read five cached rows from DAO
 * first and only go to the network when the cache is empty, then write the network result back to
 * the cache. sections() builds each section and posts it onto llRecomendado through runOnUiThread,
 * hiding the progress frame and the no-connection panel. The lists and adapters are fields shared
 * with click handlers and the pagination helpers, which append to those adapters.
 */
package br.com.dorrodor.king.downloader.fragmenttabs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.fragmentactivity.HistoricoFrag;
import br.com.dorrodor.king.downloader.interfaces.AsyncResponse;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterAD;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterRecomendado;
import br.com.dorrodor.king.downloader.utils.conections.HttpAsync;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.JsonUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RecomendadoCopia extends Fragment {
    /**
     * Adapters come from sections(), which returns null when the list was empty or building
     * failed, so the pagination helpers that call add() on them need the section to have been
     * shown.
     */
    AdapterRecomendado adapterRecomendado;
    AdapterRecomendado adapterEmAlta;
    AdapterRecomendado adaptertopFromDeezer;
    private LinearLayout llRecomendado;
    private FrameLayout flProgressBar;
    private List<CardWithVersoes> topFromDeezer;
    private List<CardWithVersoes> recomendado;
    private List<CardWithVersoes> emAlta;
    /**
     * Deezer chart offset for the next page; starts at 5 because the first load asked for limit=5,
     * and each page adds 8.
     */
    private int index = 5;
    /**
     * Lets only one YouTube page request run at a time; set before the thread starts and cleared
     * after the page has been appended.
     */
    private boolean ytIsLoad=false;
    /**
     * SQL offset for the next recommendation page; starts at 10 and grows by 10, so pages read
     * rows 10 to 19, then 20 to 29.
     */
    private int iRec = 10;
    Activity activity;
    LinearLayout llNoWifi;
    View view;
    // Nothing is saved.
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.recomendado,container,false);
        flProgressBar = (FrameLayout)view.findViewById(R.id.flProgressBar);
        llRecomendado = (LinearLayout)view.findViewById(R.id.llRecomendado);
        llNoWifi = (LinearLayout)view.findViewById(R.id.llNoWifi);
        llNoWifi.setVisibility(View.GONE);
        // The device country code is stored globally and sent as regionCode in both YouTube chart
        // requests.
        StaticValues.getInstance().country = Locale.getDefault().getCountry();
        AlertUtil.log("countryCodeMassa",StaticValues.getInstance().country+" // " );
        // Kept in a field because the worker thread and the callbacks use it after onCreateView
        // returns.
        activity = getActivity();
                      // Order matters: loadTopDeezer reads recomendado and emAlta to decide on the
                      // no-connection panel, and loadAds runs last so its index-3 insert tends to
                      // land after the sections.
                      new Thread(new Runnable() {
                          @Override
                          public void run() {
                              loadRecomendado();
                              loadEmAlta();
                              loadTopDeezer();
                              loadAds();
                          }
                      }).start();

        // Returned at once with the progress frame visible; the sections are added later from the
        // worker thread.
        return view;
    }

    /**
     * Fills the trending section from the "em_alta" cache, or else through HttpAsync requests five
     * most-popular videos for the device's country and caches them when the response arrives.
     */
    private void loadEmAlta(){
        try {
            final HttpAsync async = new HttpAsync(getActivity());
            DAO dao = new DAO(getActivity());
            emAlta= dao.getCache("em_alta",true,"limit 5");
            dao.close();
            if (emAlta.size()>0){
                AlertUtil.log("sizeCache","emAltaFromMemory");
                adapterEmAlta = sections(emAlta,activity.getString(R.string.emAlta),Constants.TOP_YOUT);
            }else {
                AlertUtil.log("sizeCache","emAltaFromNet");
                // Runs with the raw response; nextPageToken is saved for paganationYout, and a
                // missing token is caught on its own so the items are still parsed.
                async.delegate= new AsyncResponse() {
                    @Override
                    public void processFinish(String output) {
                        try {
                            try {
                                JSONObject jSonOut = new JSONObject(output);
                                StaticValues.getInstance().pageToken = jSonOut.getString("nextPageToken");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            emAlta = Control.getItemFromYoutubeSearch(output);
                            adapterEmAlta = sections(emAlta,activity.getString(R.string.emAlta),Constants.TOP_YOUT);
                            DAO dao = new DAO(getActivity());
                            // Cached so the next time the fragment is created the section loads
                            // from DAO without a request.
                            dao.insertCache(emAlta,"em_alta");
                            dao.close();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                async.execute("https://www.googleapis.com/youtube/v3/videos?part=snippet&chart=mostPopular&maxResults=5&regionCode="+StaticValues.getInstance().country+"&videoCategoryId=10&key="+ Control.getKeyYoutube(),"get");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills the Deezer section from the "top" cache, or else reads five chart tracks with a
     * blocking stream on this worker thread and caches them.
     */
    private void loadTopDeezer(){
        try {
            DAO dao = new DAO(getActivity());
            topFromDeezer = dao.getCache("top", true, "limit 5");
            dao.close();
            if (topFromDeezer.size()>0) {
                AlertUtil.log("sizeCache","topFromMemory");
                adaptertopFromDeezer = sections(topFromDeezer, getString(R.string.top_musics), Constants.TOP_DEEZER);
            }else{
                AlertUtil.log("sizeCache","topFromNet");
                try {
                    topFromDeezer= JsonUtil.getRankingFromDeezer(JsonUtil.getInputStream("https://api.deezer.com/chart/0/tracks&limit=5"));
                    adaptertopFromDeezer = sections(topFromDeezer, getString(R.string.top_musics), Constants.TOP_DEEZER);
                    DAO cacheDao = new DAO(getActivity());
                    cacheDao.insertCache(topFromDeezer,"top");
                    cacheDao.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The no-connection panel is shown only when the Deezer, trending and recommendation
            // lists all came back empty; the null check covers loadRecomendado having failed
            // before assigning.
            if (topFromDeezer.size()==0 && emAlta.size()==0 && recomendado != null && recomendado.size()==0){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        llNoWifi.setVisibility(View.VISIBLE);
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads up to five local recommendation rows; it has no network fallback, so an empty result
     * just leaves the section out.
     */
    private void loadRecomendado() {
        try {
            DAO dao = new DAO(activity);
            recomendado = dao.getRecomendado("limit 5");
            adapterRecomendado = sections(recomendado, activity.getString(R.string.recomendado), Constants.RECOMENDADO);
            dao.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only for users who are not logged in or have fewer than one day left. Ads already held by
     * Main are reused without a new request; otherwise ten are requested and the listener shows
     * them.
     */
    private void loadAds(){
        try {
            if (((Main)activity).logged == null || ((Main)activity).logged.days<1){
                ((Main)activity).api = new AppnextAPI(getActivity(), "YOUR_APPNEXT_PLACEMENT_ID");
                if (((Main)activity).ads == null){
                    try {
                        ((Main) activity).api .setAdListener(new AppnextAPI.AppnextAdListener() {
                            @Override
                            public void onError(String error) {
                                AlertUtil.log("appnext", error + " -erro");
                            }

                            @Override
                            public void onAdsLoaded(ArrayList<AppnextAd> ads) {
                                try {
                                    ((Main) activity).ads = ads;
                                    getAppsAd(((Main) activity).ads);
                                    // The loaded ads are also copied to the activity's saveFrag
                                    // field.
                                    if (((Main) activity).ads != null) {
                                        ((Main) activity).saveFrag.ads = ((Main) activity).ads;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        ((Main) activity).api.loadAds(new AppnextAdRequest().setCount(10).setPostback("1,7,-k^(CA>lU!j[Xc#"));
                    }catch (Exception e){
                        // A failure while requesting ads is reported to Crashlytics and the screen
                        // goes on without them.
                        com.crashlytics.android.Crashlytics.logException(e);
                    }
                }else {
                    getAppsAd(((Main) activity).ads);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns a new adapter for a non-empty list and null for an empty one or on error. The
     * adapter is not attached to a view here: rows are built as plain views by showMusicList, and
     * the adapter only serves the pagination helpers.
     */
    public AdapterRecomendado sections(final List<CardWithVersoes> list, final String titulo, final int tipo){
        // Inflated with no parent on the calling thread; layout params come from
        // llRecomendado.addView.
        final View viewRv = activity.getLayoutInflater().inflate(R.layout.item_top_music,null);
        try {
            if (list.size() > 0){
                final AdapterRecomendado adapter = new AdapterRecomendado(activity,RecomendadoCopia.this,list);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMusicList(viewRv,list);
                        ((TextView)viewRv.findViewById(R.id.txtTitle)).setText(titulo);
                        ((TextView)viewRv.findViewById(R.id.txtVerMais)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // "See more" opens the history screen for the history title;
                                // otherwise it opens a full item list built from the field
                                // matching tipo, e.g. TOP_DEEZER passes topFromDeezer.
                                if (!titulo.equals(activity.getString(R.string.historico))) {
                                    if (tipo == Constants.TOP_DEEZER) {
                                        ((Main)activity).itemClicado(-1,Constants.ITEMSFRAG, FragControl.getItems(tipo,topFromDeezer), true,false, false);
                                    }else if (tipo==Constants.TOP_YOUT){
                                        ((Main)activity).itemClicado(-1,Constants.ITEMSFRAG, FragControl.getItems(tipo,emAlta), true,false, false);
                                    }else if(tipo==Constants.RECOMENDADO){
                                        ((Main)activity).itemClicado(-1,Constants.ITEMSFRAG, FragControl.getItems(tipo,recomendado), true,false, false);
                                    }
                                }else{
                                    ((Main)activity).itemClicado(R.id.itemHistorico,Constants.HISTORICOFRAG,new HistoricoFrag(),false,true,false);
                                }
                            }
                        });
                        // Appended, so sections appear in the order their runnables reach the UI
                        // thread.
                        llRecomendado.addView(viewRv);
                        llNoWifi.setVisibility(View.GONE);
                        flProgressBar.setVisibility(View.GONE);
                    }
                });
                return adapter;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds one row per card to the section, in list order.
     */
    private void showMusicList(View viewRv,List<CardWithVersoes> list){
        for (int i=0;i<list.size();i++){
            viewMusicItem(list.get(i),viewRv,list);
        }
    }

    /**
     * The position label is list.indexOf(music)+1, so the third card shows "3"; indexOf returns
     * the first equal element, so equal cards share the first one's number.
     */
    private void viewMusicItem(final CardWithVersoes music, View viewRv, final List<CardWithVersoes> list){
        LinearLayout linearLayoutItems = (LinearLayout) viewRv.findViewById(R.id.llItemMus);
        final View viewItem = activity.getLayoutInflater().inflate(R.layout.item_music_art,null);
        ((TextView)viewItem.findViewById(R.id.txtPosition)).setText(list.indexOf(music)+1+"");
        ((TextView)viewItem.findViewById(R.id.txtTitle)).setText(music.getTitulo());
        ((TextView)viewItem.findViewById(R.id.txtSubTitle)).setText(music.getSubTitulo());

        viewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is looked up at tap time, and the player opens on the tapped card
                // within the same list.
                int position = list.indexOf(music);
                ((Main)activity).itemClicado(-1,Constants.PLAYERFRAG,FragControl.getPlayerFrag(activity,list,position,Constants.MUS,null,false),false,true,false);
            }
        });

        linearLayoutItems.addView(viewItem);
    }

     /**
      * Reads the next ten recommendation rows at offset iRec and appends them to
      * adapterRecomendado; iRec moves on by ten even when fewer rows come back.
      */
     private void paganationRecomendado(){
        try {
            DAO dao = new DAO(activity);
            List<CardWithVersoes> more = dao.getRecomendado("limit 10 OFFSET " + iRec);
            dao.close();
                    iRec += 10;
                    for (int i = 0; i < more.size(); i++) {
                        adapterRecomendado.add(more.get(i));
                    }
                    more.clear();
        }catch (Exception e){
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * Shows the spinner, then fetches eight chart tracks from index on a new thread; with index 5
     * the next call reads from 13. index moves forward before parsing, so a page that fails to
     * parse is not retried.
     */
    private void paganationDeezer(final ProgressBar progressBar) {
                progressBar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String result = StaticValues.getInstance().getHttp().getJson("https://api.deezer.com/chart/0/tracks&limit=8&index=" + index);
                            index += 8;
                            try {
                                List<CardWithVersoes> listMoreItens = Control.getRankingFromDeezer(result);
                                for (int i = 0; i < listMoreItens.size(); i++) {
                                    adaptertopFromDeezer.add(listMoreItens.get(i));
                                }
                                listMoreItens.clear();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // View changes must run on the UI thread, so the spinner is hidden
                            // there.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();

    }

    /**
     * Pages stop once emAlta holds 25 or more items. The spinner is shown on every call, but
     * ytIsLoad lets only one request thread start.
     */
    private void paganationYout(final ProgressBar progressBar){
        if (emAlta.size()<25) {
            progressBar.setVisibility(View.VISIBLE);
            if (!ytIsLoad) {
                ytIsLoad = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The pageToken from the previous response continues the same chart,
                            // four videos per page.
                            String result = StaticValues.getInstance().getHttp().getJson("https://www.googleapis.com/youtube/v3/videos?part=snippet&pageToken=" + StaticValues.getInstance().pageToken + "&chart=mostPopular&maxResults=4&regionCode=" + StaticValues.getInstance().country + "&videoCategoryId=10&key=" + Control.getKeyYoutube());
                            try {
                                JSONObject jSonOut = new JSONObject(result);
                                StaticValues.getInstance().pageToken = jSonOut.getString("nextPageToken");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                List<CardWithVersoes> listMoreItens = Control.getItemFromYoutubeSearch(result);
                                for (int i = 0; i < listMoreItens.size(); i++) {
                                    adapterEmAlta.add(listMoreItens.get(i));
                                }
                                listMoreItens.clear();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            ytIsLoad = false;
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Each call makes a new RecyclerView with fixed size and a horizontal LinearLayoutManager,
     * used for the ad row.
     */
    public RecyclerView getRecyclerView(){
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycler.setLayoutManager(layoutManager);
        return recycler;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        // Drawables are unbound and the root view reference dropped before the superclass tears
        // the view down.
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }

    /**
     * Checks the subscription status again, then on the UI thread adds an "Apps" title and a
     * horizontal list of the ads; an empty list adds nothing.
     */
    public void getAppsAd(final List<AppnextAd> apps) {
        if (((Main)activity).logged == null || ((Main)activity).logged.days<1){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (apps.size() > 0) {
                            AdapterAD adapter = new AdapterAD(activity, RecomendadoCopia.this, apps);
                            RecyclerView recycler = getRecyclerView();
                            recycler.setAdapter(adapter);
                            final View view = activity.getLayoutInflater().inflate(R.layout.titulo, null);
                            ((TextView) view.findViewById(R.id.txtTitle)).setText("Apps");
                            ((TextView) view.findViewById(R.id.txtVerMais)).setVisibility(View.GONE);
                            llNoWifi.setVisibility(View.GONE);
                            // Insert title and list at position 3; append them if there are fewer children
                            try {
                                // Adding the list first and then the title at the same index
                                // pushes the list down one, so children A,B,C,D become
                                // A,B,C,title,list,D.
                                llRecomendado.addView(recycler, 3);
                                llRecomendado.addView(view, 3);
                            } catch (Exception e) {
                                llRecomendado.addView(view);
                                llRecomendado.addView(recycler);
                            }
                            flProgressBar.setVisibility(View.GONE);
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
