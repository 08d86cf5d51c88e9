/*
 * The player in Main's bottom sheet reads its position, caller and flags from the arguments, and
 * takes the queue from the shared StaticValues.musics list. Unless told to only bind, or unless it
 * is being restored, it starts MusicService at that position; it always binds without creating the
 * service. The service reports through local broadcasts on "mFSr" plus the app name, each carrying
 * an int "action", and the receiver refreshes the title, the state or the pages. Once connected, a
 * loop posted on StaticValues' duration handler updates the seek bar every second. Each new song
 * rebuilds the pages: the lyrics, from table_letra or from the web, and the similar tracks.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.fragmenttabs.TabInicio;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.Letra;
import br.com.dorrodor.king.downloader.services.MusicService;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.JsonUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

/**
 * The player in Main's bottom sheet: it starts or binds MusicService, follows its broadcasts and
 * drives it, and shows the lyrics and the similar tracks of the song playing.
 */
public class PlayerFrag extends Fragment implements ServiceConnection {
    public int position;
    public int quemChama;
    public boolean bindService;
    public String newLinkPosition;

    private FragmentActivity activity;
    private View view;
    private MusicService musicService;
    private List<CardWithVersoes> musicList;
    private ImageView ivFoto;
    private TextView txtTitle, txtSubTitle, txtCurrentTime, txtDuration;
    private Button btnPlayPause, btnAleatorio, btnLoop;
    private SeekBar sbProgress;
    private TabLayout tlLetra;
    private ViewPager vpLetra;
    /**
     * paginas and titulos run side by side: index i holds a page and its tab title.
     */
    private final List<Fragment> paginas = new ArrayList<>();
    private final List<String> titulos = new ArrayList<>();
    /**
     * The photo URL last loaded, so the same image is not loaded again.
     */
    private String fotoMostrada;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.player, container, false);
        Bundle args = getArguments();
        position = args.getInt("position");
        quemChama = args.getInt("quemChama");
        newLinkPosition = args.getString("newLinkPosition");
        bindService = args.getBoolean("bindService");
        // The same list object the service plays from.
        musicList = StaticValues.getInstance().musics;
        instance(view);
        // The receiver is registered before the service is started, so the broadcasts it sends
        // while starting are received.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("mFSr" + getString(R.string.app_name)));
        Intent intent = new Intent(activity, MusicService.class);
        // On recreation, or when told to join a running service, no start is sent, and the queue
        // is left as it is.
        if (!bindService && savedInstanceState == null) {
            intent.putExtra("position", position);
            intent.putExtra("quemChama", quemChama);
            activity.startService(intent);
        }
        // Flags 0: the connection comes only while the service runs.
        activity.bindService(new Intent(activity, MusicService.class), this, 0);
        // Shows the chosen song from the list before the service connects; an out-of-range
        // position shows nothing.
        mostrarMusica(position < musicList.size() ? musicList.get(position) : null);
        return view;
    }

    private void instance(View view) {
        ivFoto = (ImageView) view.findViewById(R.id.ivFoto);
        txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);
        txtCurrentTime = (TextView) view.findViewById(R.id.txtCurrentTime);
        txtDuration = (TextView) view.findViewById(R.id.txtDuration);
        btnPlayPause = (Button) view.findViewById(R.id.btnPlayPause);
        btnAleatorio = (Button) view.findViewById(R.id.btnAleatorio);
        btnLoop = (Button) view.findViewById(R.id.btnLoop);
        sbProgress = (SeekBar) view.findViewById(R.id.sbProgress);
        tlLetra = (TabLayout) view.findViewById(R.id.tlLetra);
        vpLetra = (ViewPager) view.findViewById(R.id.vpLetra);
        vpLetra.setAdapter(new Paginas());
        tlLetra.setupWithViewPager(vpLetra);

        // Tapping the collapsed bar expands the sheet.
        view.findViewById(R.id.llBarra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) activity).bottomSheetBehavior.setState(android.support.design.widget.BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicService != null) {
                    musicService.togglePlayer();
                    // After a toggle the state is read back from the service, not assumed.
                    mostrarEstado(musicService.isPlaying());
                }
            }
        });
        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicService != null) {
                    musicService.next();
                }
            }
        });
        view.findViewById(R.id.btnPrevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicService != null) {
                    musicService.previous();
                }
            }
        });
        btnAleatorio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicService != null) {
                    musicService.setAleatorio(!musicService.isAleatorio());
                    mostrarModos();
                }
            }
        });
        btnLoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicService != null) {
                    musicService.setLoop(!musicService.isLoop());
                    mostrarModos();
                }
            }
        });
        view.findViewById(R.id.btnFila).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // queues the song playing to play once more after itself
                if (musicService != null && musicService.getMusicPlaying() != null) {
                    musicService.addMusic(musicService.getMusicPlaying(), musicService.getMusicPosition() + 1);
                    AlertUtil.showAlert(Toast.makeText(activity, musicService.getMusicPlaying().getTitulo(), Toast.LENGTH_SHORT), activity);
                }
            }
        });
        view.findViewById(R.id.btnVersoes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirVersoes();
            }
        });
        view.findViewById(R.id.btnFechar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is told to stop, then stopped, then the player is removed from Main.
                if (musicService != null) {
                    musicService.onStop(true);
                }
                activity.stopService(new Intent(activity, MusicService.class));
                fechar();
            }
        });
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the bar, including the moves made by the progress loop.
                txtCurrentTime.setText(tempo(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (musicService != null) {
                    // The service seeks only when the thumb is released, not on every step of a
                    // drag.
                    musicService.seekTo(seekBar.getProgress());
                }
            }
        });
        SeekBar sbVolume = (SeekBar) view.findViewById(R.id.sbVolume);
        // The volume is kept as a float from 0 to 1 under volume_W, and the bar runs from 0 to
        // 100: 0.35 shows as 35.
        sbVolume.setProgress((int) (activity.getSharedPreferences(Constants.APP_PREFERENCE, Context.MODE_PRIVATE).getFloat("volume_W", 1f) * 100));
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves change the volume; the value is saved once, on release.
                if (fromUser && musicService != null) {
                    musicService.setVolume(progress / 100f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                activity.getSharedPreferences(Constants.APP_PREFERENCE, Context.MODE_PRIVATE).edit()
                        .putFloat("volume_W", seekBar.getProgress() / 100f).apply();
            }
        });
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (!(service instanceof MusicService.MyBinder)) {
            return;
        }
        musicService = ((MusicService.MyBinder) service).getService();
        ((Main) activity).musicService = musicService;
        if (musicService.getMusicPlaying() != null) {
            mostrarMusica(musicService.getMusicPlaying());
            mostrarEstado(musicService.isPlaying());
            // The lyrics load here only if the song is ready; otherwise the PREPARED broadcast
            // loads them.
            if (musicService.isPrepared()) {
                loadLetra(false);
            }
        }
        mostrarModos();
        // Starts the progress loop, which keeps running until removed in onDestroyView or until
        // its own early return.
        StaticValues.getInstance().getDurationHandler().post(progresso);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        musicService = null;
    }

    /** The queue shown by the player; the service plays the same shared list. */
    public void setMusicList(List<CardWithVersoes> musicList) {
        this.musicList = musicList;
        // The song is shown only when position is inside the new list.
        if (position >= 0 && position < musicList.size()) {
            mostrarMusica(musicList.get(position));
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no action extra the value is -1, and no case matches it.
            int action = intent.getIntExtra("action", -1);
            switch (action) {
                case 2:
                case 3:
                    // the service also reports a paused player that is ready as 3
                    mostrarEstado(musicService != null ? musicService.isPlaying() : action == 3);
                    break;
                // These codes only refresh the title and the photo.
                case Constants.PASSARMUSICA:
                case Constants.EM_REPRODUCAO:
                case Constants.LINK_DOWNLOAD:
                    if (musicService != null) {
                        mostrarMusica(musicService.getMusicPlaying());
                    }
                    break;
                // A prepared song gets the full refresh: title, state, lyrics and similar tracks.
                case Constants.PREPARED:
                    if (musicService != null) {
                        mostrarMusica(musicService.getMusicPlaying());
                        mostrarEstado(musicService.isPlaying());
                        loadLetra(false);
                        loadSimilares(musicService.getMusicPlaying());
                    }
                    break;
                case 99:
                    fechar();
                    break;
                // Both codes show the nada_encontrado toast.
                case 712:
                case 49:
                    AlertUtil.showAlert(Toast.makeText(activity, getString(R.string.nada_encontrado), Toast.LENGTH_LONG), activity);
                    break;
            }
        }
    };

    private void mostrarMusica(CardWithVersoes card) {
        if (card == null || view == null) {
            return;
        }
        // Compares title plus subtitle with the labels: the same song gives false, so the bar and
        // the pages stay as they are.
        boolean outra = !(card.getTitulo() + card.getSubTitulo()).equals(txtTitle.getText().toString() + txtSubTitle.getText());
        txtTitle.setText(card.getTitulo());
        txtSubTitle.setText(card.getSubTitulo());
        // The image is loaded only for a new URL; the small photo is used when there is one.
        if (card.getFoto() == null || !card.getFoto().equals(fotoMostrada)) {
            fotoMostrada = card.getFoto();
            Control.setFoto(card.getFotoSmall() != null ? card.getFotoSmall() : card.getFoto(), ivFoto, this, true);
        }
        if (outra) {
            sbProgress.setProgress(0);
            // A new song starts without lyrics; loadLetra adds them later.
            mostrarPaginas(null, card);
        }
    }

    private void mostrarEstado(boolean tocando) {
        if (btnPlayPause != null) {
            btnPlayPause.setText(tocando ? "Pausar" : "Tocar");
        }
    }

    private void mostrarModos() {
        if (musicService == null || view == null) {
            return;
        }
        // Inactive modes are dimmed to 0.4.
        btnAleatorio.setAlpha(musicService.isAleatorio() ? 1f : 0.4f);
        btnLoop.setAlpha(musicService.isLoop() ? 1f : 0.4f);
    }

    private static String tempo(int millis) {
        // Example: 125000 ms is 125 s, shown as "2:05"; there are no hours, so 3725000 ms is
        // "62:05".
        int s = millis / 1000;
        return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }

    private final Runnable progresso = new Runnable() {
        @Override
        public void run() {
            if (musicService == null || view == null) {
                return;
            }
            int duration = musicService.getDuration();
            // While the duration is 0 or less the bar is left alone, but the loop still repeats.
            if (duration > 0) {
                sbProgress.setMax(duration);
                sbProgress.setProgress(musicService.getCurrentPosition());
                try {
                    // The buffered amount is scaled as a percentage of the duration: 200000 ms at
                    // 50 gives 2000 × 50 = 100000.
                    sbProgress.setSecondaryProgress(duration / 100 * musicService.getBuffered());
                } catch (Exception e) {
                    sbProgress.setSecondaryProgress(0);
                }
                txtDuration.setText(tempo(duration));
            }
            // Repeats every second; the early return above does not repost, so the loop ends once
            // the service or the view is gone.
            StaticValues.getInstance().getDurationHandler().postDelayed(this, 1000);
        }
    };

    private CardWithVersoes musicaAtual() {
        // The service's song comes first; without it, the song at position in the list, or null.
        if (musicService != null && musicService.getMusicPlaying() != null) {
            return musicService.getMusicPlaying();
        }
        return position >= 0 && position < musicList.size() ? musicList.get(position) : null;
    }

    /**
     * The lyrics of the song playing: from table_letra, else from the lyrics service, by the
     * chosen lyric id when forced.
     */
    public void loadLetra(final boolean force) {
        final CardWithVersoes card = musicaAtual();
        if (card == null) {
            return;
        }
        // The same "title - subtitle" key is used to look up and to store the lyrics.
        final String search = card.getTitulo() + " - " + card.getSubTitulo();
        DAO dao = new DAO(activity);
        Letra letra = dao.getLetra(search);
        dao.close();
        // Cached lyrics are shown with no network call.
        if (letra != null) {
            mostrarPaginas(letra, card);
            return;
        }
        // The worker thread uses the application context, since the fragment may go away before
        // the thread ends.
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A forced load with an idMusica searches by that id; otherwise it searches by
                    // artist and title, URL-encoded in UTF-8.
                    String url = force && card.idMusica != null
                            ? "https://api.vagalume.com.br/search.php?musid=" + URLEncoder.encode(card.idMusica, "UTF-8")
                            : "https://api.vagalume.com.br/search.php?art=" + URLEncoder.encode(card.getSubTitulo(), "UTF-8")
                            + "&mus=" + URLEncoder.encode(card.getTitulo(), "UTF-8");
                    final Letra letra = JsonUtil.getLetra(JsonUtil.getInputStream(url + "&apikey=" + Control.getKeyVagalume()));
                    // No result: nothing is cached, and the pages stay as they are.
                    if (letra == null) {
                        return;
                    }
                    DAO dao = new DAO(context);
                    dao.insertLetra(letra, search);
                    dao.close();
                    // The result goes through the progress loop's handler and is dropped if the
                    // view is gone by then.
                    StaticValues.getInstance().getDurationHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                mostrarPaginas(letra, card);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Stores the Last.fm tracks similar to the song, which the home feed recommends. */
    private void loadSimilares(final CardWithVersoes card) {
        // Both title and artist are needed to build the query.
        if (card == null || card.getTitulo() == null || card.getSubTitulo() == null) {
            return;
        }
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<CardWithVersoes> similares = JsonUtil.getSugestaoLastFM(JsonUtil.getInputStream(
                            "https://ws.audioscrobbler.com/2.0/?method=track.getsimilar&" + similar(card)
                                    + "&api_key=" + Control.getKeyLastFM() + "&format=json&limit=10"));
                    // At most 10 tracks (limit=10) are requested, and they are stored only when
                    // the list is not empty.
                    if (similares.size() > 0) {
                        DAO dao = new DAO(context);
                        dao.insertMusicRecomendado(similares);
                        dao.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static String similar(CardWithVersoes card) {
        try {
            // Gives "artist=…&track=…", URL-encoded, or an empty string if encoding fails.
            return "artist=" + URLEncoder.encode(card.getSubTitulo(), "UTF-8") + "&track=" + URLEncoder.encode(card.getTitulo(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Pages: the lyrics (and the translation, when there is one), then the similar tracks. */
    private void mostrarPaginas(Letra letra, CardWithVersoes card) {
        paginas.clear();
        titulos.clear();
        // The service's position is preferred, and it is passed to the lyric pages.
        int posicao = musicService != null ? musicService.getPosition() : position;
        if (letra != null) {
            // Lyric pages use 0 for the lyrics and 1 for the translation.
            paginas.add(FragControl.getFragmentLetra(0, letra, posicao));
            titulos.add("Letra");
            if (letra.temTraducao) {
                paginas.add(FragControl.getFragmentLetra(1, letra, posicao));
                titulos.add("Tradução");
            }
        }
        if (card != null && card.getTitulo() != null && card.getSubTitulo() != null) {
            // The similar-tracks page gets the same artist and track query that loadSimilares
            // uses.
            paginas.add(new TabInicio(5, similar(card)));
            titulos.add("Parecidas");
        }
        // a new adapter, so that no page takes up the saved state of the previous song's page
        vpLetra.setAdapter(new Paginas());
    }

    private void abrirVersoes() {
        final CardWithVersoes card = musicaAtual();
        if (card == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A Deezer search on title and artist, up to 10 results, run off the UI
                    // thread.
                    final List<CardWithVersoes> versoes = JsonUtil.getRankingFromDeezer(JsonUtil.getInputStream(
                            "https://api.deezer.com/search?q=" + Control.getLinkValid(card.getTitulo() + " " + card.getSubTitulo()) + "&limit=10"));
                    StaticValues.getInstance().getDurationHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (view == null) {
                                return;
                            }
                            VersoesFrag versoesFrag = new VersoesFrag();
                            Bundle args = new Bundle();
                            // The cast relies on getRankingFromDeezer returning an ArrayList.
                            args.putParcelableArrayList("musicList", (ArrayList<? extends Parcelable>) versoes);
                            args.putInt("position", musicService != null ? musicService.getPosition() : position);
                            versoesFrag.setArguments(args);
                            ((Main) activity).setBottomSheetHidden();
                            ((Main) activity).itemClicado(-1, Constants.VERSOES, versoesFrag, true, false, true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** The service closed: the player leaves the sheet and Main forgets both. */
    private void fechar() {
        Main main = (Main) activity;
        // Main.player is cleared only if it points to this instance.
        if (main.player == this) {
            main.player = null;
        }
        main.musicService = null;
        musicService = null;
        // The remove is committed only while still attached.
        if (isAdded()) {
            main.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        main.setBottomSheetHidden();
    }

    private class Paginas extends FragmentStatePagerAdapter {
        Paginas() {
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the pages built in mostrarPaginas rather than new ones.
            return paginas.get(position);
        }

        @Override
        public int getCount() {
            return paginas.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager throw away every page when the data changes, instead
            // of keeping the old ones.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titulos.get(position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes onCreateView: the loop, the receiver and the binding; unbindService throws if the
        // fragment is not bound, and that is caught.
        StaticValues.getInstance().getDurationHandler().removeCallbacks(progresso);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        try {
            activity.unbindService(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter is detached so its child pages go along with the view.
        vpLetra.setAdapter(null);
        view = null;
        super.onDestroyView();
    }
}
