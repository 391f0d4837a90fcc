/*
 * Builds the Dagger app component once at process start, with the application bound as its
 * Context. It then creates the asset, theme and three preference managers and has each inject
 * itself through the component's subcomponent builders. All but the theme manager are kept in
 * static fields behind static getters, which return null until onCreate has run. onCreate
 * publishes them only after every injection is done, then asks the LanravoManager to record
 * whether this is a fresh install. A single OkHttpClient serves the whole process.
 */
package com.lanravo;

import android.app.Application;
import android.content.Context;

import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.storage.LanravoAssetManagerImpl;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.PreferencesManagerImpl;

import dagger.BindsInstance;
import dagger.Component;

import okhttp3.OkHttpClient;

/**
 * The app's start: builds the app component and injects every manager through it.
 */
public class LanravoApplicationDelegate extends Application {

    /**
     * Each manager builds its own subcomponent from the app component and injects itself.
     */
    public interface LanravoComponentInitializer<C, T> {
        /**
         * C is the component a manager builds from and T is the manager itself; onCreate passes
         * the same object as both receiver and self.
         */
        void inject(C component, T self);
    }

    @Component
    public interface AppComponent {
        LanravoAssetManager.Component.Builder assetManagerBuilder();

        LanravoAssetManager.ThemeManager.Component.Builder themeBuilder();

        PreferencesManager.DefaultManager.Component.Builder defaultPreferencesManagerBuilder();

        PreferencesManager.UserManager.Component.Builder userPreferencesManagerBuilder();

        PreferencesManager.LanravoManager.Component.Builder lanravoPreferencesManagerBuilder();

        /**
         * The Context given here is the one every subcomponent can inject.
         */
        @Component.Builder
        interface Builder {
            @BindsInstance
            Builder context(Context context);

            AppComponent build();
        }
    }

    private static final OkHttpClient OK_HTTP_CLIENT = new OkHttpClient();

    private static LanravoAssetManager sAssetManager;
    private static PreferencesManager.DefaultManager sDefaultPreferencesManager;
    private static PreferencesManager.UserManager sUserPreferencesManager;
    private static PreferencesManager.LanravoManager sLanravoPreferencesManager;

    @Override
    public void onCreate() {
        super.onCreate();
        AppComponent component = DaggerLanravoApplicationDelegate_AppComponent.builder()
                .context(this)
                .build();

        LanravoAssetManager assetManager = new LanravoAssetManagerImpl();
        assetManager.inject(component, assetManager);
        // The theme manager is injected but not stored, so no getter returns it.
        LanravoAssetManager.ThemeManager themeManager = new LanravoAssetManagerImpl.ThemeManagerImpl();
        themeManager.inject(component, themeManager);
        PreferencesManager.DefaultManager defaultManager = new PreferencesManagerImpl.DefaultManagerImpl();
        defaultManager.inject(component, defaultManager);
        PreferencesManager.UserManager userManager = new PreferencesManagerImpl.UserManagerImpl();
        userManager.inject(component, userManager);
        PreferencesManager.LanravoManager lanravoManager = new PreferencesManagerImpl.LanravoManagerImpl();
        lanravoManager.inject(component, lanravoManager);

        // Publishing only after all five injections means a getter never returns a manager whose
        // injection has not run.
        sAssetManager = assetManager;
        sDefaultPreferencesManager = defaultManager;
        sUserPreferencesManager = userManager;
        sLanravoPreferencesManager = lanravoManager;

        // Runs last, once the LanravoManager is injected and reachable through its getter.
        lanravoManager.updateIsFreshInstall(this, getPackageName());
    }

    public static LanravoAssetManager getAssetManager() {
        return sAssetManager;
    }

    public static PreferencesManager.DefaultManager getDefaultPreferencesManager() {
        return sDefaultPreferencesManager;
    }

    public static PreferencesManager.UserManager getUserPreferencesManager() {
        return sUserPreferencesManager;
    }

    public static PreferencesManager.LanravoManager getLanravoPreferencesManager() {
        return sLanravoPreferencesManager;
    }

    /**
     * One client for the whole process, so its connection pool is shared.
     */
    public static OkHttpClient getOkHttpClient() {
        return OK_HTTP_CLIENT;
    }
}
