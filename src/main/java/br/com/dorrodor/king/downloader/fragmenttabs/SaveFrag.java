/*
 * Holds a WebView, loaded Appnext ads and a LongSparseArray of parcelable lists in public fields
 * for other code, and setRetainInstance keeps the instance across activity recreation. The inner
 * class exposes processHTML to page JavaScript, which logs the HTML it receives.
 */
package br.com.dorrodor.king.downloader.fragmenttabs;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

import com.appnext.appnextsdk.API.AppnextAd;

import java.util.ArrayList;
import java.util.List;

public class SaveFrag extends Fragment{

     public WebView webView;
     public ArrayList<AppnextAd> ads;
     public LongSparseArray<List<? extends Parcelable>> lists = new LongSparseArray<>();

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setRetainInstance(true);
     }


     class MyJavaScriptInterface
     {

          /**
           * Without this annotation the method is not callable from JavaScript on Android API 17
           * and later.
           */
          @JavascriptInterface
          public void processHTML(String html)
          {
               AlertUtil.log("htmlText",html);
          }

     }
}
