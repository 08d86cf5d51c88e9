package br.com.dorrodor.king.downloader.utils.helper;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module, from which GlideApp, GlideOptions, GlideRequests and GlideRequest are
 * generated.
 */
@GlideModule
public final class AppGlideModuleImpl extends AppGlideModule {
}
