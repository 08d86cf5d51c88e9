/*
 * Lives in Glide's own package so Glide can reach its package-private members. It builds the app's
 * AppGlideModuleImpl once and forwards option setup, component registration and the
 * manifest-parsing switch to it. It supplies the request manager factory itself, and it excludes
 * no module classes.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

import br.com.dorrodor.king.downloader.utils.helper.AppGlideModuleImpl;

/**
 * Generated-style entry point that Glide looks up by name: it hands Glide the app's module and
 * the factory that makes GlideRequests.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * Created once in the constructor; every forwarding method below uses this one instance.
     */
    private final AppGlideModuleImpl appGlideModule;

    GeneratedAppGlideModuleImpl() {
        appGlideModule = new AppGlideModuleImpl();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set, so no module class is left out on this account.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        // A new factory on each call. The factory has no fields, so separate instances behave
        // alike.
        return new GeneratedRequestManagerFactory();
    }
}
