/*
 * Runs one HTTP GET or POST on a new thread through HttpConnections and hands the response text to
 * the delegate. The delegate runs on the UI thread when the context is an Activity.
 */
package br.com.dorrodor.king.downloader.utils.conections;

import android.app.Activity;
import android.content.Context;

import br.com.dorrodor.king.downloader.interfaces.AsyncResponse;

import java.util.HashMap;

public class HttpAsync{

    public HttpConnections httpConnections;
    /**
     * Must be set before the request finishes; after a failure it receives null for GET or "" for
     * POST.
     */
    public AsyncResponse delegate = null;
    public Thread thread;
    public String result;

    /**
     * Form fields sent when execute is asked for a POST; only the two-argument constructor sets
     * them.
     */
    HashMap<String, String> data;
    Context mContext;

    public HttpAsync(Context context) {
        httpConnections = new HttpConnections();
        this.mContext = context;
    }

    public HttpAsync(HashMap<String, String> data, Context context) {
        this.data = data;
        this.mContext = context;
        httpConnections = new HttpConnections();
    }

    /**
     * url[0] is the address and url[1] the method: "get" in any case means GET, and any other
     * value means a POST of data, so both entries are required. Each call clears the shared cancel
     * flag and starts its own thread.
     */
    public String execute( final String... url) {

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                httpConnections.cancelar = false;

                    if (url[1].equalsIgnoreCase("get")) {
                        result = httpConnections.getJson(url[0]);
                    } else {
                        result = HttpConnections.performPostCall(url[0], data);
                    }

                try {
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                delegate.processFinish(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // When the context is not an Activity, the cast throws and the delegate is
                    // called on the worker thread instead.
                    try {
                        delegate.processFinish(result);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
        thread.start();

        return result;
    }

}
