/*
 * Blocking HTTP helpers built on HttpURLConnection. They read a whole response as one string, open
 * a raw response stream, pull a leading number out of a page's title tag, and send a form-encoded
 * POST. Each call opens its own connection, prints exceptions rather than throwing them, and on
 * failure returns null or "". getJson and getVersao stop reading early when the package-visible
 * cancelar flag is set. Being blocking network calls, they must run off Android's main thread, as
 * HttpAsync does.
 */
package br.com.dorrodor.king.downloader.utils.conections;

import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpConnections {

    /**
     * HttpAsync clears this before each request, and it is checked after every line read; when
     * set, the text read so far is dropped.
     */
    boolean cancelar = false;
    public String tag;

    /**
     * Lines are joined with no separator, so the response's line breaks are lost. The result is
     * null when cancelled or when any step throws, which includes an error status, since
     * getInputStream throws for it.
     */
    public String getJson(String hLink) {

        StringBuffer buffer = null;
        String result = null;
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            buffer = new StringBuffer();

            URL url = new URL(hLink);
            conn = (HttpURLConnection) url.openConnection();

            conn.setReadTimeout(10 * 1000);
            conn.setConnectTimeout(10 * 1000);
            conn.connect();

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = "";

            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                if (cancelar) {
                    break;
                }
            }

            if (!cancelar) {
                result = buffer.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns the open body stream, which the caller must read and close; timeouts are 5 seconds,
     * and null is returned on any failure.
     */
    public InputStream getJsonStream(String hLink) {
        try {
            URL url = new URL(hLink);
            HttpURLConnection connection = (HttpURLConnection)  url.openConnection();
            connection.setReadTimeout(5_000);
            connection.setConnectTimeout(5_000);
            connection.connect();
            return connection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getVersao(String hLink) {

        Runtime.getRuntime().gc();
        System.gc();

        HttpURLConnection conn = null;
        BufferedReader reader = null;
        String vercao = "";

        String result = null;
        try {
            URL url = new URL(hLink);
            conn = (HttpURLConnection) url.openConnection();

            conn.setReadTimeout(15 * 1000);
            conn.setConnectTimeout(15 * 1000);
            conn.connect();

            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuffer buffer = new StringBuffer();
            boolean iniciou = false;
            int ct = 0;
            // Only the first line containing <title> is kept: it sets ct to 1, and the loop breaks
            // right after, so later lines are never read.
            while ((line = reader.readLine()) != null) {
                if ((line.contains("<title>") || iniciou) && ct < 2) {
                    buffer.append(line);
                    iniciou = true;
                    ct++;
                }
                if (ct == 1 || cancelar) {
                    break;
                }
            }

            if (!cancelar) {
                result = buffer.toString();
            }
            String tagTitulo = "<title>";
            // The text after the tag is scanned one character at a time, and digits are appended
            // as text until the first non-digit ends the loop. "<title>231 - App</title>" gives
            // "231", and a title starting with a non-digit gives "". A page with no tag leaves
            // result empty, so the substring throws and "" is returned.
            int t = result.indexOf(tagTitulo);
            String titulo = result.substring(t + tagTitulo.length());
            try {
                for (int i = 0; i < titulo.length(); i++) {
                    vercao += Integer.parseInt(titulo.charAt(i) + "");
                }
            } catch (NumberFormatException e) {
                // keeps the digits read before the first non-digit character
            }
            AlertUtil.log("linkUpdate", vercao + "");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return vercao;
    }

    /**
     * Sends postData as the form-encoded UTF-8 body that getPostDataString builds, with 15-second
     * timeouts. Reply lines are joined without separators and returned only for status 200; any
     * other status or any exception gives "".
     */
    public static  String performPostCall(String requestURL, HashMap<String, String> postData) {
        URL url;
        String response = "";
        try {
            url = new URL(requestURL);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15 * 1000);
            conn.setConnectTimeout(15 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);


            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postData));

            writer.flush();
            writer.close();
            os.close();
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    response += line;
                }
            }
            else {
                response = "";

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Joins URL-encoded pairs with "&" in the HashMap's iteration order, which is not fixed. {"q":
     * "a b", "n": "é"} gives q=a+b&n=%C3%A9, or the same two pairs reversed. A null key or value
     * makes URLEncoder throw.
     */
    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

}
