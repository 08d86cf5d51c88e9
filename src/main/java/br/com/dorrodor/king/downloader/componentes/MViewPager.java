package br.com.dorrodor.king.downloader.componentes;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the discography screen, inflated from its layout.
 */
public class MViewPager extends ViewPager {

    /**
     * Only the two ViewPager constructors, so it can be built in code or inflated from XML.
     */
    public MViewPager(Context context) {
        super(context);
    }

    public MViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
