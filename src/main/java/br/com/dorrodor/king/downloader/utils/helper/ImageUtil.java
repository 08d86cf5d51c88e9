package br.com.dorrodor.king.downloader.utils.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes drawable resources into bitmaps, downsampled to about the size asked for.
 */
public class ImageUtil {

    public static Bitmap setPic(Resources resources, int drawableId) {
        return BitmapFactory.decodeResource(resources, drawableId);
    }

    public static Bitmap setPic(Resources resources, int drawableId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableId, options);
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeResource(resources, drawableId, options);
    }
}
