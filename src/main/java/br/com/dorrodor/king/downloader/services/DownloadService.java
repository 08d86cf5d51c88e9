/*
 * Runs a queue of file downloads in a bound or started service, with at most four DownloadTask
 * instances at once. A start intent either controls a running task (play/pause or cancel) or
 * brings a batch of ItemDownload objects. startDownload deduplicates the batch into the espera
 * queue, and download() then moves items into downloadList. Each task reports back through
 * fileListener: completions go to terminados and failures to errados, and both free a place that
 * iniciarProximo gives to the next waiting item. A one-second runnable keeps a foreground progress
 * notification current while anything runs, and podePararServico stops the service once nothing is
 * running or failed.
 */
package br.com.dorrodor.king.downloader.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.interfaces.FileListener;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.Configuracao;
import br.com.dorrodor.king.downloader.models.ItemDownload;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DownloadTask;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.SDCardUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadService extends Service{

	private NotificationManager notificationManager;
	/**
	 * Running tasks, keyed by title and subtitle joined by a space, the same string set as each
	 * task's tag. The fileListener callbacks use the titulo they receive as a key into this map.
	 */
	public HashMap<String,DownloadTask> downloadList = new HashMap<>();
	/**
	 * Finished items by key. Their values become the list carried by the completion notification's
	 * intent.
	 */
	public HashMap<String,CardWithVersoes> terminados = new HashMap<>();
	/**
	 * Failed items by key. While this map is non-empty, podePararServico does not stop the
	 * service; a tryAgain intent removes the entry.
	 */
	public HashMap<String,ItemDownload> errados = new HashMap<>();
	/**
	 * Items waiting for a free place, in arrival order. New items are appended and the head at
	 * index 0 is started next.
	 */
	public List<ItemDownload> espera = new ArrayList<>();
	private static final String TAG = "NotificationService";

	// Sets an ID for the notification, so it can be updated
	private int DONWLOAD_RUNNING = 4928;
	private Configuracao configuracao;
	/**
	 * Progress notification builder, null until the first notificationProgress call; it is kept so
	 * later calls only update the text and the progress.
	 */
	private NotificationCompat.Builder builder = null;

	/**
	 * Reschedules itself every second only while downloads are running, so the loop ends by itself
	 * when downloadList empties; download() starts it again with the first new item.
	 */
	private Runnable updateDownloadControls = new Runnable() {
		@Override
		public void run() {
			try {
				// If notificationProgress throws, the catch also skips the repost, so the loop
				// stays stopped until download() restarts it.
				if (downloadList.size() > 0) {
					notificationProgress(downloadList.size() + " downloads em andamento", espera.size() + " em espera");
					StaticValues.getInstance().getDurationHandler().postDelayed(this, 1000);
				}
			}catch(Exception e){ e.printStackTrace();}

		}
	};

	private BroadcastReceiver conversor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long jobId = intent.getLongExtra("ConverterService:JobId", -1);
			int status = intent.getIntExtra("ConverterService:JobStatus", -1);
			String arquivo = intent.getStringExtra("ConverterService:JobOutput");
			AlertUtil.log("converterID", "" + jobId + " " + status + " " + arquivo);
			// Only job status 2 is acted on; every other status is only logged.
			if(status == 2)
			{
				for (Map.Entry<String, DownloadTask> entry : downloadList.entrySet()) {
					DownloadTask task = entry.getValue();
					// This name is built as the sanitized "title - subtitle", unlike the
					// space-joined keys of downloadList.
					String nomeArquivo = SDCardUtil.validFileName(task.itemDownload.music.getTitulo() + " - " + task.itemDownload.music.getSubTitulo());
					AlertUtil.log("converterID", "fineshed "+nomeArquivo);
					// The task's sanitized name is matched as a substring of the decoded job output
					// (a path or a file URI), so similar titles can match more than one task.
					if (Uri.decode(arquivo).contains(nomeArquivo))
					{
						AlertUtil.log("converterID", "fineshed");
						task.converteu();
					}
				}
			}
		}
	};

	@Override
	public void onCreate() {
		createChannel();
		StaticValues.getInstance().getWifiLock(this);
		configuracao = StaticValues.getInstance().getConfiguracao(this);
		AlertUtil.log(TAG, "Service onCreate");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// downloadList is still empty here, so this first run only checks the size and does not
		// reschedule.
		StaticValues.getInstance().getDurationHandler().postDelayed(updateDownloadControls, 1);
		espera = new ArrayList<>();
		// Unregistered in onDestroy.
		registerReceiver(conversor, new IntentFilter("br.com.dorrodor.action.job_status_changed"));

		fileListener = new FileListener() {

			@Override
			public void onStart(String titulo) {

			}

			@Override
			public void onComplete(String titulo) {
				try {
					// If titulo is not a running key, this line throws, and the catch skips every
					// later step, including starting the next item.
					terminados.put(titulo, downloadList.get(titulo).itemDownload.music);
					sendDownloadBroadcast(Constants.TERMINOU,titulo);
					downloadList.remove(titulo);
					// The fixed id 8764 keeps a single completion notification that each finish
					// replaces, with a running count such as "3 terminados".
					createNotification(getString(R.string.terminado) + titulo + "!", terminados.size() + " terminados", 8764, getIntentDownloaded());
					iniciarProximo();
					podePararServico();
				}catch(Exception ex){ ex.printStackTrace(); }
			}

			@Override
			public void onError(String titulo,Exception ex) {

				// The link is cleared before the item is stored in errados, so the failed entry no
				// longer carries it.
				if(ex instanceof FileNotFoundException) {
					downloadList.get(titulo).itemDownload.music.setLink(null);
					AlertUtil.log("FileErro2","2");
				}

				try {
					errados.put(titulo, downloadList.get(titulo).itemDownload);
					downloadList.remove(titulo);
					int id;
					// With no downloads left, the error notification takes DONWLOAD_RUNNING's id
					// and replaces the progress notification. Otherwise it uses 8766, so the
					// progress notification stays visible.
					if (downloadList.size() == 0)
						id = DONWLOAD_RUNNING;
					else
						id = 8766;

					createNotification(getString(R.string.erro_download), errados.size() + "", id, getIntentErros());
					sendDownloadBroadcast("er",titulo);
					// a failed download makes room for the next waiting one, as a finished one does
					iniciarProximo();
				}catch(Exception e){}
			}

			@Override
			public void onCancel(String titulo) {
				cancel(titulo);
			}

			@Override
			public void onConvert(String titulo,int percent) {

			}
		};
	}

	private void sendDownloadBroadcast(String mensage,String titulo) {
		// Sent as a local broadcast inside the app. "action" carries Constants.TERMINOU or "er",
		// and "tag" carries the download key.
		Intent intent = new Intent("mFSr_down"+getString(R.string.app_name));

		// You can also include some extra data.
		intent.putExtra("action", mensage);
		intent.putExtra("tag",titulo);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return new MyBinder();
	}

	@Override
	public void onDestroy() {
		StaticValues.getInstance().okHttpDownload = null;
		stopForeground(true);
		Control.cancelAllTags(StaticValues.getInstance().getOkHttpDownload());
		try {
			unregisterReceiver(conversor);
		}catch(Exception e){e.printStackTrace();}
		try {
			terminados.clear();
			downloadList.clear();
			AlertUtil.log(TAG, "Service onDestroy");
		}catch(Exception ex){ ex.printStackTrace(); }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Control intents are handled first. The intent is read as a new batch only when
			// neither control extra is present or when handling one threw.
			if(!temControlDownload(intent)) {
				// A null intent, or one without the "espera" list, throws here or in
				// startDownload. The catch below then stops the service if nothing is running or
				// failed.
				List<ItemDownload> itens = intent.getParcelableArrayListExtra("espera");
				// tryAgain names a key. Dropping it from both maps lets the same item be started
				// again, because download() skips keys already in downloadList.
				String tryAgain = intent.getStringExtra("tryAgain");
				if(tryAgain != null)
				{
					errados.remove(tryAgain);
					downloadList.remove(tryAgain);
				}
				startDownload(itens);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			podePararServico();
		}
		return START_REDELIVER_INTENT;
	}

	public void podePararServico()
	{
		// Both downloadList and errados must be empty, so a single failed item keeps the service
		// running.
		boolean podeSair = downloadList == null || downloadList.size() == 0;
		if (podeSair && (errados == null || errados.size() == 0)) {
			notificationManager.cancel(DONWLOAD_RUNNING);
			stopSelf();
		}
	}

	public boolean contensDownList(ItemDownload esteDownload)
	{
		AlertUtil.log("contensDownList",""+downloadList.size());
		for(Map.Entry<String,DownloadTask> entry : downloadList.entrySet()) {
			DownloadTask downloadTask = entry.getValue();
			// Matches by ItemDownload.equals, so the result depends on how that class defines
			// equality.
			if(downloadTask.itemDownload.equals(esteDownload))
			{
				AlertUtil.log("contensDownList","true");
				return true;
			}
		}
		AlertUtil.log("contensDownList","false");
		return false;
	}

	private void startDownload(List<ItemDownload> itens) {
		if(espera== null)
			espera = new ArrayList<>();

		// Items already waiting or running are skipped, so resending the same batch queues no
		// duplicates.
		for(int x=0; x < itens.size();x++)
		{
			ItemDownload esteDownload = itens.get(x);
			if(espera.contains(esteDownload))
				continue;

			if(contensDownList(esteDownload))
				continue;

			espera.add(esteDownload);
		}
		// The caller's list is emptied once its items are copied into espera.
		itens.clear();
		if (downloadList.size() < configuracao.qtdDownload) {
			// Tries qtdDownload times no matter how many are running. An item download() refuses
			// (4 running) stays waiting in espera.
			for (int x = 1; x <= configuracao.qtdDownload; x++) {
				if (espera.size() > 0) {
					AlertUtil.log("linkDownload", "" + espera.get(0).music.getLink());
					if (download(espera.get(0)))
						espera.remove(0);
				}
			}
		}
	}


	public void cancel(String tag)
	{
		try {
			// A tag not in downloadList is still removed from errados. The null task then throws
			// into the catch, so neither the next start nor the stop check runs.
			DownloadTask task = downloadList.get(tag);
			downloadList.remove(tag);
			errados.remove(tag);
			task.cancelar();
			iniciarProximo();
			podePararServico();
		}catch(Exception ex){ ex.printStackTrace(); }
	}

	/**
	 * Each id is its own notification slot, and a later call with the same id replaces the earlier
	 * one. Auto-cancel removes the notification when it is tapped.
	 */
	public void createNotification(String msg,String texto,int id,PendingIntent pending)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"CHANNEL_1" + getString(R.string.app_name));
		builder.setSmallIcon(R.drawable.ic_file_download_white_24dp);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			builder.setChannelId("CHANNEL_1" + getString(R.string.app_name));

		builder.setContentIntent(pending);
		builder.setContentText(texto);
		builder.setContentTitle(msg);
		builder.setAutoCancel(true);

		Notification notification = builder.build();
		notificationManager.notify(id,notification);
	}

	public void notificationProgress(String msg,String texto)
	{
		// The first call builds the ongoing notification and makes this a foreground service under
		// DONWLOAD_RUNNING. Later calls reuse the builder and change only the text and the
		// progress.
		if(builder == null) {
			builder = new NotificationCompat.Builder(this, "CHANNEL_1" + getString(R.string.app_name));
			builder.setSmallIcon(R.drawable.ic_file_download_white_24dp);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				builder.setChannelId("CHANNEL_1" + getString(R.string.app_name));
			Intent intent = new Intent(this, Main.class);
			intent.putExtra("verDownloads", "verDownloads");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pending);

			builder.setSound(null);
			builder.setOngoing(true);

			startForeground(DONWLOAD_RUNNING, builder.build());
		}

		builder.setContentText(texto);
		builder.setContentTitle(msg);

		try {
			// Shows the progress of the first entry in HashMap iteration order, which is not the
			// order the downloads started. An empty map leaves the previous progress on the
			// builder.
			for (Map.Entry<String, DownloadTask> entry : downloadList.entrySet()) {
				builder.setProgress(100, entry.getValue().getProgress(), false);
				break;
			}
		}catch(Exception e){
			// If reading the progress throws, the bar is reset to 0.
			builder.setProgress(100, 0, false);
		}
		notificationManager.notify(DONWLOAD_RUNNING, builder.build());
	}


	public void createChannel()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			String channelId = "CHANNEL_1" + getString(R.string.app_name);
			NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.app_name) + " channel", NotificationManager.IMPORTANCE_DEFAULT);
			mChannel.setDescription("Whatlisten service");
			mChannel.enableLights(false);
			mChannel.setVibrationPattern(null);
			mChannel.setSound(null, null);
			mChannel.setLightColor(Color.BLUE);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	public boolean temControlDownload(Intent intent)
	{
		try {
			// Play/pause is checked first, so it wins when both extras are present.
			if (intent.getStringExtra(Constants.PLAYPAUSEDOWNLOAD) != null) {
				String tag = intent.getStringExtra(Constants.PLAYPAUSEDOWNLOAD);
				AlertUtil.log("controlMusic", "" + Constants.PLAYPAUSEDOWNLOAD + " - " + tag);
				// An unknown tag makes get() return null. The exception is caught and false is
				// returned, so onStartCommand then treats the intent as a new batch.
				downloadList.get(tag).playPause();
				return true;
			} else if (intent.getStringExtra(Constants.CANCELAR) != null) {
				String tag = intent.getStringExtra(Constants.CANCELAR);
				AlertUtil.log("controlMusic", "" + Constants.CANCELAR + " - " + tag);
				downloadList.get(tag).cancelar();
				downloadList.remove(tag);
				// the freed place goes to the next waiting item
				startDownload(new ArrayList<ItemDownload>());
				podePararServico();
				return true;
			}
		}catch(Exception e){ e.printStackTrace(); }
		return false;
	}

	public void cancelAll()
	{
		// errados must be cleared here because the podePararServico call at the end stops the
		// service only when both downloadList and errados are empty.
		if(espera != null)
			espera.clear();

		if(errados != null)
			errados.clear();

		if(downloadList != null) {
			for (Map.Entry<String, DownloadTask> entry : downloadList.entrySet()) {
				downloadList.get(entry.getKey()).cancelar();
			}
			downloadList.clear();
			podePararServico();
		}
	}

	/**
	 * Created in onCreate and handed to every DownloadTask; its callbacks drive the moves between
	 * the maps and the queue.
	 */
	private FileListener fileListener;

	/** The first waiting item, if any, takes the place a download left. */
	private void iniciarProximo() {
		if (espera != null && espera.size() > 0) {
			download(espera.get(0));
			espera.remove(0);
		}
	}

	public boolean download(ItemDownload item)
	{
		// The cap of four holds whatever configuracao.qtdDownload is. This is the only place tasks
		// are added, so the map never passes four entries.
		if(downloadList.size() == 4)
			return false;

		try {
			// For example, title "A" and subtitle "B" give the key "A B".
			final String tituloCompleto = item.music.getTitulo() + " " + item.music.getSubTitulo();
			// A key that is already running is skipped, yet true is still returned, so the caller
			// drops the item from the queue.
			if (!downloadList.containsKey(tituloCompleto)) {
				DownloadTask downloadTask = new DownloadTask(this,item,notificationManager,fileListener);
				downloadTask.setTag(tituloCompleto);
				downloadList.put(tituloCompleto,downloadTask);
				// The first task restarts the progress loop, which ended when the map last
				// emptied. Removing any pending copy first keeps only one loop going.
				if (downloadList.size() == 1) {
					StaticValues.getInstance().getDurationHandler().removeCallbacks(updateDownloadControls);
					StaticValues.getInstance().getDurationHandler().post(updateDownloadControls);
				}
				downloadTask.execute(item.music.getLink());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Also reached with true when the task constructor or execute threw.
		return true;
	}


	public PendingIntent getIntentDownloaded()
	{
		List<CardWithVersoes> list = new ArrayList<>();
		for(Map.Entry<String,CardWithVersoes> entry : terminados .entrySet()) {
			list.add(entry.getValue());
		}
		Intent intent = new Intent(this, Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("itemSelect", Constants.PLAYLISTS);
		intent.putParcelableArrayListExtra("list", (ArrayList)list);
		// Request code 0 with FLAG_UPDATE_CURRENT also matches the progress notification's intent
		// in notificationProgress, so its extras are replaced by this list.
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PendingIntent getIntentErros()
	{
		Intent intent = new Intent(this, Main.class);
		intent.putExtra("verDownloads","verDownloads");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 1 keeps this PendingIntent separate from the request-code-0 ones, so its
		// verDownloads extra is not overwritten by them.
		return PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public class MyBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

}
