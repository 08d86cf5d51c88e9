/*
 * Subclass of Glide's RequestOptions that keeps fluent chains typed as GlideOptions. Most static
 * factories start a fresh instance and apply one setting. Six parameterless factories instead
 * return shared instances that are built once and kept in static fields. Each instance method
 * overrides its parent only to cast the result, so a chain like centerCrop().override(100) still
 * exposes GlideOptions methods. The shared instances are made with autoClone, so calling a setter
 * on one returns a modified copy and leaves the cached one untouched.
 */
package br.com.dorrodor.king.downloader.utils.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.Transformation;

/**
 * Request options whose builder methods return {@link GlideOptions}, with static
 * factories for the common option sets.
 */
public final class GlideOptions extends RequestOptions
    implements Cloneable
{
    /**
     * Lazily built shared instances, one for each fixed option set. Each stays null until its
     * matching factory first runs.
     */
    private static GlideOptions fitCenterTransform0;
    private static GlideOptions centerInsideTransform1;
    private static GlideOptions centerCropTransform2;
    private static GlideOptions circleCropTransform3;
    private static GlideOptions noTransformation4;
    private static GlideOptions noAnimation5;

    /**
     * Each factory ending in Of allocates a new instance per call, so callers can change the
     * result without affecting each other.
     */
    public static GlideOptions sizeMultiplierOf(float value) {
        return new GlideOptions().sizeMultiplier(value);
    }

    public static GlideOptions diskCacheStrategyOf(DiskCacheStrategy strategy) {
        return new GlideOptions().diskCacheStrategy(strategy);
    }

    public static GlideOptions priorityOf(com.bumptech.glide.Priority priority) {
        return new GlideOptions().priority(priority);
    }

    public static GlideOptions placeholderOf(Drawable drawable) {
        return new GlideOptions().placeholder(drawable);
    }

    public static GlideOptions placeholderOf(int resourceId) {
        return new GlideOptions().placeholder(resourceId);
    }

    public static GlideOptions errorOf(Drawable drawable) {
        return new GlideOptions().error(drawable);
    }

    public static GlideOptions errorOf(int resourceId) {
        return new GlideOptions().error(resourceId);
    }

    public static GlideOptions skipMemoryCacheOf(boolean skip) {
        return new GlideOptions().skipMemoryCache(skip);
    }

    public static GlideOptions overrideOf(int width, int height) {
        return new GlideOptions().override(width, height);
    }

    /**
     * Square override: overrideOf(200) gives the same target size as overrideOf(200, 200).
     */
    public static GlideOptions overrideOf(int size) {
        return new GlideOptions().override(size);
    }

    /**
     * Glide includes the key in the cache key, so a different key forces a fresh load instead of a
     * cached result.
     */
    public static GlideOptions signatureOf(com.bumptech.glide.load.Key key) {
        return new GlideOptions().signature(key);
    }

    /**
     * The first call builds and stores the instance, and later calls return that same object.
     * autoClone makes the sharing harmless: fitCenterTransform().override(50) returns a new copy,
     * and the stored instance keeps only fitCenter.
     */
    public static GlideOptions fitCenterTransform() {
        if (fitCenterTransform0 == null) {
            fitCenterTransform0 = new GlideOptions().fitCenter().autoClone();
        }
        return fitCenterTransform0;
    }

    public static GlideOptions centerInsideTransform() {
        if (centerInsideTransform1 == null) {
            centerInsideTransform1 = new GlideOptions().centerInside().autoClone();
        }
        return centerInsideTransform1;
    }

    public static GlideOptions centerCropTransform() {
        if (centerCropTransform2 == null) {
            centerCropTransform2 = new GlideOptions().centerCrop().autoClone();
        }
        return centerCropTransform2;
    }

    public static GlideOptions circleCropTransform() {
        if (circleCropTransform3 == null) {
            circleCropTransform3 = new GlideOptions().circleCrop().autoClone();
        }
        return circleCropTransform3;
    }

    /**
     * Not cached, because the result depends on the transformation argument.
     */
    public static GlideOptions bitmapTransform(Transformation<Bitmap> transformation) {
        return new GlideOptions().transform(transformation);
    }

    public static GlideOptions noTransformation() {
        if (noTransformation4 == null) {
            noTransformation4 = new GlideOptions().dontTransform().autoClone();
        }
        return noTransformation4;
    }

    /**
     * Generic over the option's value type, so the compiler checks that the value matches the
     * option.
     */
    public static <T>GlideOptions option(com.bumptech.glide.load.Option<T> option, T value) {
        return new GlideOptions().set(option, value);
    }

    public static GlideOptions decodeTypeOf(Class<?> clazz) {
        return new GlideOptions().decode(clazz);
    }

    public static GlideOptions formatOf(DecodeFormat format) {
        return new GlideOptions().format(format);
    }

    /**
     * Glide reads the value as a video frame time in microseconds.
     */
    public static GlideOptions frameOf(long value) {
        return new GlideOptions().frame(value);
    }

    public static GlideOptions downsampleOf(DownsampleStrategy strategy) {
        return new GlideOptions().downsample(strategy);
    }

    /**
     * Glide applies the value, in milliseconds, to its HTTP fetches.
     */
    public static GlideOptions timeoutOf(int value) {
        return new GlideOptions().timeout(value);
    }

    /**
     * Glide uses the value as the bitmap compression quality when encoding.
     */
    public static GlideOptions encodeQualityOf(int value) {
        return new GlideOptions().encodeQuality(value);
    }

    public static GlideOptions encodeFormatOf(Bitmap.CompressFormat format) {
        return new GlideOptions().encodeFormat(format);
    }

    public static GlideOptions noAnimation() {
        if (noAnimation5 == null) {
            noAnimation5 = new GlideOptions().dontAnimate().autoClone();
        }
        return noAnimation5;
    }

    /**
     * Glide rejects multipliers outside 0 to 1. For example, 0.5 on a 400 by 300 target loads the
     * image at 200 by 150.
     */
    @Override
    public final GlideOptions sizeMultiplier(float value) {
        // The cast holds because the parent returns either this object or, after autoClone, a
        // clone of it, and both keep the GlideOptions runtime class.
        return (GlideOptions) super.sizeMultiplier(value);
    }

    @Override
    public final GlideOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @Override
    public final GlideOptions useAnimationPool(boolean flag) {
        return (GlideOptions) super.useAnimationPool(flag);
    }

    /**
     * When true, Glide never fetches from the source, and the load fails if the resource is not
     * already cached.
     */
    @Override
    public final GlideOptions onlyRetrieveFromCache(boolean flag) {
        return (GlideOptions) super.onlyRetrieveFromCache(flag);
    }

    @Override
    public final GlideOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public final GlideOptions priority(com.bumptech.glide.Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    @Override
    public final GlideOptions placeholder(Drawable drawable) {
        return (GlideOptions) super.placeholder(drawable);
    }

    @Override
    public final GlideOptions placeholder(int id) {
        return (GlideOptions) super.placeholder(id);
    }

    /**
     * The fallback is shown when the model is null, while the error drawable is shown after a
     * failed load.
     */
    @Override
    public final GlideOptions fallback(Drawable drawable) {
        return (GlideOptions) super.fallback(drawable);
    }

    @Override
    public final GlideOptions fallback(int id) {
        return (GlideOptions) super.fallback(id);
    }

    @Override
    public final GlideOptions error(Drawable drawable) {
        return (GlideOptions) super.error(drawable);
    }

    @Override
    public final GlideOptions error(int id) {
        return (GlideOptions) super.error(id);
    }

    /**
     * Glide uses this theme to resolve the placeholder, error and fallback resource ids.
     */
    @Override
    public final GlideOptions theme(Resources.Theme theme) {
        return (GlideOptions) super.theme(theme);
    }

    @Override
    public final GlideOptions skipMemoryCache(boolean skip) {
        return (GlideOptions) super.skipMemoryCache(skip);
    }

    @Override
    public final GlideOptions override(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    @Override
    public final GlideOptions override(int size) {
        return (GlideOptions) super.override(size);
    }

    @Override
    public final GlideOptions signature(com.bumptech.glide.load.Key signature) {
        return (GlideOptions) super.signature(signature);
    }

    /**
     * The copy starts unlocked and without auto-clone, so it can be changed in place.
     */
    @Override
    public final GlideOptions clone() {
        return (GlideOptions) super.clone();
    }

    @Override
    public final <T> GlideOptions set(com.bumptech.glide.load.Option<T> option,
                                      T value) {
        return (GlideOptions) super.set(option, value);
    }

    @Override
    public final GlideOptions decode(Class<?> clazz) {
        return (GlideOptions) super.decode(clazz);
    }

    @Override
    public final GlideOptions encodeFormat(Bitmap.CompressFormat format) {
        return (GlideOptions) super.encodeFormat(format);
    }

    @Override
    public final GlideOptions encodeQuality(int value) {
        return (GlideOptions) super.encodeQuality(value);
    }

    @Override
    public final GlideOptions frame(long value) {
        return (GlideOptions) super.frame(value);
    }

    @Override
    public final GlideOptions format(DecodeFormat format) {
        return (GlideOptions) super.format(format);
    }

    @Override
    public final GlideOptions disallowHardwareConfig() {
        return (GlideOptions) super.disallowHardwareConfig();
    }

    @Override
    public final GlideOptions downsample(DownsampleStrategy strategy) {
        return (GlideOptions) super.downsample(strategy);
    }

    @Override
    public final GlideOptions timeout(int timeout) {
        return (GlideOptions) super.timeout(timeout);
    }

    /**
     * Optional variants apply the transformation only to resource types it supports and skip the
     * rest. Required variants such as centerCrop make loads of unsupported types fail.
     */
    @Override
    public final GlideOptions optionalCenterCrop() {
        return (GlideOptions) super.optionalCenterCrop();
    }

    @Override
    public final GlideOptions centerCrop() {
        return (GlideOptions) super.centerCrop();
    }

    @Override
    public final GlideOptions optionalFitCenter() {
        return (GlideOptions) super.optionalFitCenter();
    }

    @Override
    public final GlideOptions fitCenter() {
        return (GlideOptions) super.fitCenter();
    }

    @Override
    public final GlideOptions optionalCenterInside() {
        return (GlideOptions) super.optionalCenterInside();
    }

    @Override
    public final GlideOptions centerInside() {
        return (GlideOptions) super.centerInside();
    }

    @Override
    public final GlideOptions optionalCircleCrop() {
        return (GlideOptions) super.optionalCircleCrop();
    }

    @Override
    public final GlideOptions circleCrop() {
        return (GlideOptions) super.circleCrop();
    }

    @Override
    public final GlideOptions transform(Transformation<Bitmap> transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    @SafeVarargs
    @Override
    public final GlideOptions transforms(Transformation<Bitmap> ... transformations) {
        return (GlideOptions) super.transforms(transformations);
    }

    @Override
    public final GlideOptions optionalTransform(Transformation<Bitmap> transformation) {
        return (GlideOptions) super.optionalTransform(transformation);
    }

    @Override
    public final <T> GlideOptions optionalTransform(Class<T> resourceClass,
                                                    Transformation<T> transformation) {
        return (GlideOptions) super.optionalTransform(resourceClass, transformation);
    }

    @Override
    public final <T> GlideOptions transform(Class<T> resourceClass,
                                            Transformation<T> transformation) {
        return (GlideOptions) super.transform(resourceClass, transformation);
    }

    /**
     * Clears any transformations set earlier in the chain.
     */
    @Override
    public final GlideOptions dontTransform() {
        return (GlideOptions) super.dontTransform();
    }

    @Override
    public final GlideOptions dontAnimate() {
        return (GlideOptions) super.dontAnimate();
    }

    /**
     * Copies onto this object only the settings that are present in options, so a later apply call
     * overrides values set by an earlier one.
     */
    @Override
    public final GlideOptions apply(RequestOptions options) {
        return (GlideOptions) super.apply(options);
    }

    /**
     * After lock, further setters throw unless autoClone has also been enabled.
     */
    @Override
    public final GlideOptions lock() {
        return (GlideOptions) super.lock();
    }

    /**
     * autoClone also locks the instance and makes later setters act on a copy. The six cached
     * instances rely on this behaviour.
     */
    @Override
    public final GlideOptions autoClone() {
        return (GlideOptions)super.autoClone();
    }

}
