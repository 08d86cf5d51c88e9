/*
 * Shows the state of the download service: a storage bar for the download folder, one row per
 * active download, a waiting section and a failed section. onCreateView binds to DownloadService
 * and registers a local broadcast receiver; once the binding arrives, initViews builds the rows
 * from the service's collections and a Handler loop calls setUI about once a second to refresh
 * progress. The receiver marks single rows as finished or cancelled, and setUI rebuilds everything
 * through initViews when a running download has no row. viewsDown, keyed by the service's tags, is
 * the state shared by the receiver, setUI and the row buttons; onDestroy stops the loop,
 * unregisters and unbinds.
 */
package br.com.dorrodor.king.downloader.fragmenttabs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.ItemDownload;
import br.com.dorrodor.king.downloader.services.DownloadService;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DownloadTask;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.SDCardUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FtDownload extends Fragment {
    /**
     * Bound to the Looper of the thread that constructs the fragment; the refresh runnable
     * updateDownloadControls is posted here.
     */
    private Handler durationHandler = new Handler();
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private View view;
    private Button btnCancelar;
    private NestedScrollView nsNoData;
    private LinearLayout llErros;
    public TextView txtLivre,txtUsado;
    public FrameLayout llFree, llUsed;
    public LinearLayout llItem;
    public DownloadService downloadService;
    /**
     * Row view per tag of an active download. A key here means setUI keeps that row current; the
     * receiver, the close buttons and the cancel-all button remove keys, and an empty map after a
     * close brings back the empty panel.
     */
    HashMap<String, View> viewsDown = new HashMap<>();
    /**
     * Same map object as the service's downloadList, reassigned on each initViews call; it is null
     * until the first initViews runs.
     */
    public HashMap<String, DownloadTask> downloadList;
    /**
     * Replaced by the service's own waiting list in initViews.
     */
    List<ItemDownload> espera = new ArrayList<>();
    private HashMap<String, ItemDownload> falhados;
    /**
     * Reacts to broadcasts from the service carrying an "action" and the row's "tag". For any
     * action the row's close icon, bar and controls are hidden first; a finished download then
     * gets a click that opens it in the player plus a title prefix, while an error drops the row
     * and rebuilds the lists.
     */
    private BroadcastReceiver mMessageFromServer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getStringExtra("action");
                final String key = intent.getStringExtra("tag");
                View view = viewsDown.get(key);
                // A tag without a row leaves view null; the NullPointerException from this line
                // ends in the outer empty catch, so such a broadcast changes nothing.
                view.findViewById(R.id.ivClose).setVisibility(View.GONE);
                view.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.llControls).setVisibility(View.INVISIBLE);
                TextView txTitle = (TextView) view.findViewById(R.id.txtTitle);
                // A cancel only needs the controls hidden, so it skips both branches.
                if (!action.equals(Constants.CANCELAR)) {
                    if (action.equals(Constants.TERMINOU)) {
                        try {
                            Log.d("downTerminado", downloadService.terminados.size() + "");
                            // The service keeps finished items in terminados under the same tag;
                            // the one-item list is what the player screen is given, starting at
                            // index 0.
                            final CardWithVersoes cardWV = downloadService.terminados.get(key);
                            final List<CardWithVersoes> listaDown = new ArrayList<>();
                            listaDown.add(cardWV);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((Main) getActivity()).itemClicado(-1, Constants.PLAYERFRAG, FragControl.getPlayerFrag(getActivity(), listaDown, 0, Constants.MUSDCARD, null, false), false, true, false);
                                }
                            });

                            txTitle.setText(getActivity().getString(R.string.terminado) + txTitle.getText());
                            // Removed after the title change so setUI stops refreshing this row's
                            // progress fields.
                            viewsDown.remove(key);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (action.equals("er")) {
                        // On an error the row is dropped and initViews rebuilds all sections from
                        // the service's current collections.
                        viewsDown.remove(key);
                        initViews();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Sizes of the download folder's file system in bytes, filled by getMemory; they stay null
     * when getMemory fails before assigning them.
     */
    Long totalMemory, freeMemory, usedMemory;

    /**
     * Delivered after bindService in onCreateView; the binder hands over the running service
     * instance, whose collections initViews then reads.
     */
    public ServiceConnection mServerConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DownloadService.MyBinder binder = (DownloadService.MyBinder) service;
            downloadService = binder.getService();

            try {
                // Pending work means active or failed downloads; then the cancel-all button is
                // shown and the pager switches to its first page.
                if ((downloadService.downloadList != null && downloadService.downloadList.size() > 0) || downloadService.errados.size() > 0) {
                    btnCancelar.setVisibility(View.VISIBLE);
                    ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.pager);
                    viewPager.setCurrentItem(0);
                }
                // initViews throws when all three collections are empty; the catch absorbs that,
                // leaving the empty panel shown.
                initViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the try so the refresh loop starts even when initViews threw for an empty
            // service.
            durationHandler.postDelayed(updateDownloadControls, 10);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d("script5", "onServiceDisconnected");
        }
    };
    /**
     * Cleared in onDestroy so the runnable stops posting itself.
     */
    private boolean updateUI = true;
    /**
     * Refresh loop: when active downloads exist, setUI updates their rows, then the runnable posts
     * itself again 1000 ms later while updateUI holds. Anything thrown before the repost, such as
     * downloadList still being null, ends the loop.
     */
    private Runnable updateDownloadControls = new Runnable() {
        public void run() {
            try {
                if (downloadList.size() > 0) {
                    setUI();
                }
                if (updateUI)
                    durationHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.downloading, container, false);
        instance(view);
        Intent intent = new Intent(getActivity(), DownloadService.class);
        try {

            // Fills totalMemory, freeMemory and usedMemory for the configured download folder.
            getMemory(StaticValues.getInstance().getConfiguracao(getActivity()).path_download);
            // Keeps the width ratios below from dividing by zero when the file system reports no
            // blocks.
            if (totalMemory == 0) {
                totalMemory = 1L;
            }

            // The bars take their share of the width once the screen is laid out.
            llItem.post(new Runnable() {
                @Override
                public void run() {
                    // Widths are the row width scaled by each share, e.g. a 1000 px row with 30 GB
                    // free of 120 GB gives llFree 250 px and llUsed 750 px.
                    int largura = (int) (llItem.getWidth() * ((double) freeMemory / totalMemory));
                    llFree.getLayoutParams().width = largura;
                    largura = (int) (llItem.getWidth() * ((double) usedMemory / totalMemory));
                    llUsed.getLayoutParams().width = largura;
                    llUsed.requestLayout();
                }
            });


            txtUsado.setText(SDCardUtil.format(usedMemory) + SDCardUtil.prefix(usedMemory) + " " + getString(R.string.usado));
            txtLivre.setText(SDCardUtil.format(freeMemory) + SDCardUtil.prefix(freeMemory) + " " + getString(R.string.livre));


            // With flags 0 (no BIND_AUTO_CREATE) the connection only arrives while the service has
            // been started with startService; binding does not create it.
            if (downloadService == null) {
                getActivity().bindService(intent, mServerConn, 0);
            } else {
                // a view built again for the bound fragment gets its rows again
                initViews();
            }

            // The fragment object outlives its views, so this check keeps a recreated view from
            // registering the receiver twice; onDestroy unregisters it.
            if (localBroadcastManager == null) {
                localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(getActivity());
                localBroadcastManager.registerReceiver(mMessageFromServer, new IntentFilter("mFSr_down" + getString(R.string.app_name)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
        // Cancelling everything clears the active rows and the waiting section from llItem but
        // leaves the failed rows in llErros as they are.
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (downloadService != null) {
                        downloadService.cancelAll();
                        viewsDown.clear();
                        btnCancelar.setVisibility(View.GONE);
                        llItem.removeAllViews();
                        nsNoData.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        return view;
    }

    /**
     * Looks up the views the other methods use; it must run before any of them touches these
     * fields.
     */
    private void instance(View view) {
        btnCancelar = (Button) view.findViewById(R.id.btnCancelar);
        txtLivre = (TextView) view.findViewById(R.id.txtLivre);
        txtUsado = (TextView) view.findViewById(R.id.txtUsado);
        llFree = (FrameLayout) view.findViewById(R.id.llFree);
        llUsed = (FrameLayout) view.findViewById(R.id.llUsed);
        llErros = (LinearLayout) view.findViewById(R.id.llErros);
        llItem = (LinearLayout) view.findViewById(R.id.llItem);
        nsNoData = (NestedScrollView) view.findViewById(R.id.nsNoData);
    }

    /**
     * Rebuilds every row from the service's state. Order: active rows, then the "waiting" label
     * and items in llItem, then failed items in llErros. Shows the empty panel and throws a plain
     * Exception when there are no active, waiting or failed items.
     */
    public void initViews() throws Exception {
        // Plain references to the service's collections, so the rows reflect what the service
        // holds at the time of this call.
        downloadList = downloadService.downloadList;
        llErros.removeAllViews();
        llItem.removeAllViews();
        AlertUtil.log("downloadListSize", downloadList.size() + "");
        for (final Map.Entry<String, DownloadTask> entry : downloadList.entrySet()) {

            try {
                final DownloadTask down = entry.getValue();
                final ItemDownload card = down.itemDownload;
                // Rows are inflated without a parent and added to llItem only after being filled,
                // so a row whose data throws is never added.
                final View view = getActivity().getLayoutInflater().inflate(R.layout.item_download, null);
                ImageView ivClose = (ImageView) view.findViewById(R.id.ivClose);
                // Closing an active row cancels it in the service under the same tag; once no
                // active rows remain, the empty panel replaces the list and cancel-all is hidden.
                ivClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewsDown.remove(entry.getKey());
                        downloadService.cancel(entry.getKey());
                        llItem.removeView(view);
                        if (viewsDown.size() == 0) {
                            nsNoData.setVisibility(View.VISIBLE);
                            btnCancelar.setVisibility(View.GONE);
                        }
                    }
                });
                ImageView ivDown = (ImageView) view.findViewById(R.id.ivDownload);
                Control.setFoto(card.music.getFotoSmall(), ivDown, this, true);
                ivClose.setImageDrawable(Control.setColor(getResources().getDrawable(R.drawable.ic_close_white_24dp), getResources().getColor(R.color.colorSecond)));
                TextView txTitle = (TextView) view.findViewById(R.id.txtTitle);
                txTitle.setText(card.music.getTitulo() + " - " + card.music.getSubTitulo());
                ((TextView) view.findViewById(R.id.txtVelocidd)).setText(down.getSpeed() + "kB/s");
                ((TextView) view.findViewById(R.id.txtCurrent)).setText(entry.getValue().getCurrent());
                TextView txtSize = (TextView) view.findViewById(R.id.txtSize);
                // Sizes longer than four characters are hidden: "9.87" is shown, "10.25" is not.
                if (entry.getValue().getSize().length() > 4) {
                    txtSize.setVisibility(View.INVISIBLE);
                } else {
                    txtSize.setText(entry.getValue().getSize());
                }
                ((ProgressBar) view.findViewById(R.id.progressBar)).setProgress(entry.getValue().getProgress());
                viewsDown.put(entry.getKey(), view);
                llItem.addView(view);
            } catch (NullPointerException e) {
                entry.getValue().mError(e);
                e.printStackTrace();
            }

        }

        // Hidden before the emptiness check, which shows it again when nothing is pending.
        nsNoData.setVisibility(View.GONE);


        espera = downloadService.espera;
        falhados = downloadService.errados;
        if (downloadList.size() == 0 && espera.size() == 0 && falhados.size() == 0) {
            nsNoData.setVisibility(View.VISIBLE);
            // Leaves the method before the waiting and failed sections; each caller in this class
            // catches it.
            throw new Exception();
        }

        for (int i = 0; i < espera.size(); i++) {
            // The "Em espera" label is added once, just before the first waiting item.
            if (i == 0) {
                final View viewLabel = getActivity().getLayoutInflater().inflate(R.layout.label, null);
                TextView txtLabel = (TextView) viewLabel.findViewById(R.id.txtLabel);
                txtLabel.setText("Em espera");
                llItem.addView(viewLabel);
            }
            final ItemDownload card = espera.get(i);
            final View  view = getActivity().getLayoutInflater().inflate(R.layout.item_download, null);
            ImageView ivClose = (ImageView) view.findViewById(R.id.ivClose);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Waiting items are removed from the service's own list; they have no entry in
                    // viewsDown and no progress controls.
                    downloadService.espera.remove(card);
                    llItem.removeView(view);
                }
            });
            ImageView ivDown = (ImageView) view.findViewById(R.id.ivDownload);
            Control.setFoto(card.music.getFotoSmall(), ivDown, this, true);
            ivClose.setImageDrawable(Control.setColor(getResources().getDrawable(R.drawable.ic_close_white_24dp), getResources().getColor(R.color.colorSecond)));
            TextView txTitle = (TextView) view.findViewById(R.id.txtTitle);
            txTitle.setText(card.music.getTitulo() + " - " + card.music.getSubTitulo());
            view.findViewById(R.id.llControls).setVisibility(View.GONE);
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            llItem.addView(view);
        }

        // Failed rows go into llErros, separate from llItem, so clearing the active rows does not
        // remove them.
        for (final Map.Entry<String, ItemDownload> entry : falhados.entrySet()) {

            final ItemDownload card = entry.getValue();

            final View view = getActivity().getLayoutInflater().inflate(R.layout.item_download, null);
            ImageView ivDown = (ImageView) view.findViewById(R.id.ivDownload);
            Control.setFoto(card.music.getFotoSmall(), ivDown, this, true);
            ImageView ivClose = (ImageView) view.findViewById(R.id.ivClose);
            ivClose.setImageDrawable(Control.setColor(getResources().getDrawable(R.drawable.ic_close_white_24dp), getResources().getColor(R.color.colorSecond)));
            ImageView ivTryAgain = (ImageView) view.findViewById(R.id.ivTryAgain);
            ivTryAgain.setVisibility(View.VISIBLE);
            view.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.llControls).setVisibility(View.INVISIBLE);
            TextView txTitle = (TextView) view.findViewById(R.id.txtTitle);
            txTitle.setText(getActivity().getString(R.string.erro_download) + card.music.getTitulo() + " - " + card.music.getSubTitulo());
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing a failed row drops it from errados and then calls podePararServico
                    // on the service.
                    downloadService.errados.remove(entry.getKey());
                    downloadService.podePararServico();
                    llErros.removeView(view);
                }
            });
            ivTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retrying removes the failed entry first, then starts the service with the
                    // item in a one-item "espera" list and its old key under "tryAgain", and
                    // switches the screen to the BAIXADAS section.
                    downloadService.errados.remove(entry.getKey());
                    Intent intent = new Intent(getActivity(), DownloadService.class);
                    List<Parcelable> lista = new ArrayList<>();
                    lista.add(card);
                    // The cast holds because lista was created as an ArrayList.
                    intent.putParcelableArrayListExtra("espera", (ArrayList<? extends Parcelable>) lista);
                    intent.putExtra("tryAgain", entry.getKey());
                    getActivity().startService(intent);
                    ((Main) getActivity()).itemClicado(R.id.itemBaixadas, Constants.BAIXADAS, FragControl.getMMusicasFrag(true), false, true,false);
                }
            });
            llErros.addView(view);

        }
    }

    /**
     * Refreshes the existing rows of active downloads from each task's progress, size, current
     * amount and speed; a task without a row triggers a full rebuild instead.
     */
    public void setUI() {
        for (final Map.Entry<String, DownloadTask> entry : downloadList.entrySet()) {
            try {
                if (viewsDown.containsKey(entry.getKey())) {
                    View view = viewsDown.get(entry.getKey());
                    DownloadTask down = entry.getValue();
                    TextView txtBarra = (TextView) view.findViewById(R.id.txtBarra);
                    TextView txtCurrent = (TextView) view.findViewById(R.id.txtCurrent);
                    TextView txtBite = (TextView) view.findViewById(R.id.txtBite);
                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                    progressBar.setProgress(down.getProgress());
                    TextView txtSize = (TextView) view.findViewById(R.id.txtSize);
                    TextView txtSpeed = (TextView) view.findViewById(R.id.txtVelocidd);
                    // state 4: the download is being converted
                    if (down.state != 4 && down.getSize() != null && !entry.getValue().getCurrent().equals("0.00")) {
                        // Numbers are shown only while not converting, with a known size and a
                        // current amount other than "0.00", e.g. current "3.20" and size "8.45"
                        // read "3.20 / 8.45 MB".
                        txtSpeed.setText(down.getSpeed() + "kB/s");
                        progressBar.setVisibility(View.VISIBLE);
                        // A size over four characters hides the size and the slash, leaving only
                        // the current amount in MB.
                        if (down.getSize().length() > 4) {
                            txtSize.setVisibility(View.GONE);
                            txtBarra.setText("");
                        } else {
                            txtSize.setText(down.getSize());
                            txtBarra.setText("/");
                        }
                        txtCurrent.setText(down.getCurrent());
                        txtBite.setText("MB");
                    } else {
                        // Otherwise only a status word remains, converting for state 4 and loading
                        // for any other state, and the bar and numbers are blanked.
                        if (down.state == 4) {
                            txtBarra.setText(getString(R.string.convertendo));
                        } else {
                            txtBarra.setText(getString(R.string.carregando));
                        }

                        txtSize.setText("");
                        txtCurrent.setText("");
                        progressBar.setVisibility(View.GONE);
                        txtBite.setText("");
                        txtSpeed.setText("");
                    }

                } else {
                    // A task without a row means the lists changed; initViews rebuilds every row,
                    // so the rest of this pass is skipped and the next tick refreshes the new
                    // rows.
                    try {
                        initViews();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Set before the calls below so the loop stops even if unregistering or unbinding
            // throws.
            updateUI = false;
            localBroadcastManager.unregisterReceiver(mMessageFromServer);
            getActivity().unbindService(mServerConn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the drawables of the destroyed view; the service binding and receiver stay
        // until onDestroy.
        Control.unbindDrawables(view);
        view = null;
    }

    /**
     * Creates the folder when missing, since StatFs needs an existing path, then multiplies block
     * counts by the block size. blockSize is a long, so the products are computed in long:
     * 4096-byte blocks times 1,000,000 blocks give 4,096,000,000 bytes without int overflow. On
     * failure the fields keep their earlier values.
     */
    public void getMemory(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            StatFs statFs = new StatFs(path);
            long blockSize = statFs.getBlockSize();
            totalMemory = statFs.getBlockCount() * blockSize;
            freeMemory = statFs.getFreeBlocks() * blockSize;
            usedMemory = totalMemory - freeMemory; // in Byte

        } catch (Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

}
