/*
 * Declares three preference managers, each backed by its own Dagger subcomponent and scope:
 * DefaultManager over the default SharedPreferences, UserManager over LanravoUserPreferences and
 * LanravoManager over LanravoPreferences. They share one pattern. The implementation's inject
 * builds the subcomponent from the application component, binding the manager instance and a new
 * ManagerModule, and then injects its field. Each scope keeps one preferences object per
 * subcomponent.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.util.GameSetting;

import dagger.BindsInstance;
import dagger.Module;
import dagger.Provides;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Scope;

public interface PreferencesManager {

    /* Default Scope Manager */

    interface DefaultManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, DefaultManager> {
        /**
         * Stores the host string under a fixed key in the default SharedPreferences.
         */
        void setDebugHttpHost(String host);

        @DefaultPreferencesScope
        @Subcomponent(modules = ManagerModule.class)
        interface Component {
            void inject(PreferencesManagerImpl.DefaultManagerImpl managerImpl);

            @Subcomponent.Builder
            interface Builder {
                @BindsInstance
                Builder defaultManager(DefaultManager defaultManager);
                @BindsInstance
                Builder managerModule(ManagerModule module);

                Component build();
            }
        }

        @Module
        class ManagerModule {
            /**
             * Named "Default", so this binding satisfies only fields carrying the same qualifier.
             */
            @DefaultPreferencesScope
            @Provides
            @Named("Default")
            SharedPreferences provideDefaultPreferences(Context ctx) {
                return PreferenceManager.getDefaultSharedPreferences(ctx);
            }
        }

        @Scope
        @Retention(RetentionPolicy.RUNTIME)
        @Documented
        @interface DefaultPreferencesScope { }
    }

    /* User Scope Manager */

    interface UserManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, UserManager> {
        User getUser();
        void setSeenFTUE(boolean hasSeenFTUE);

        @UserPreferencesScope
        @Subcomponent(modules = ManagerModule.class)
        interface Component {
            void inject(PreferencesManagerImpl.UserManagerImpl managerImpl);

            @Subcomponent.Builder
            interface Builder {
                @BindsInstance
                Builder userManager(UserManager userManager);
                @BindsInstance
                Builder managerModule(ManagerModule module);

                Component build();
            }
        }

        @Module
        class ManagerModule {
            @UserPreferencesScope
            @Provides
            LanravoUserPreferences provideUserPreferences(Context ctx) {
                // LanravoUserPreferences.instance supplies the object, and the scope caches it
                // inside this subcomponent.
                return LanravoUserPreferences.instance(ctx);
            }
        }


        @Scope
        @Retention(RetentionPolicy.RUNTIME)
        @Documented
        @interface UserPreferencesScope { }
    }

    /* Lanravo Scope Manager */

    interface LanravoManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoManager> {

        /**
         * Meaningful only after updateIsFreshInstall has run in the same process; until then the
         * implementation reports false.
         */
        boolean isFreshInstall();

        boolean isProductionEnvironment();

        boolean useLocalPackager();

        String getLocalPackagerIp();

        void setOnSaveAccountScreen(boolean onSaveAccountScreen);

        boolean isVirtualCurrencyOnly();

        boolean hasSeenFTUEPlayTabTutorial();

        boolean hasSeenFTUEMatchStreamTutorial();

        boolean hasDeniedPermission(String permission);

        void setHasDeniedPermission(String permission);

        boolean isExitAllowed();

        /**
         * The implementation returns -1 when the stored id is not a number.
         */
        int getGameId();

        /**
         * ETag lookup and update are keyed by URL.
         */
        boolean hasETag(String url);

        String getETag(String url);

        void updateETag(String url, String eTag);

        /**
         * FileUpdate.UpdateTask calls this with the request URL whenever a download fails, so no
         * tag stays stored for that URL.
         */
        void removeETag(String url);

        String getSetting(GameSetting gameSetting);

        String getSetting(String key);

        /**
         * Compares the package's first-install time with the stored one and then stores the
         * package's value.
         */
        void updateIsFreshInstall(Context context, String appPackageName);

        @LanravoPreferencesScope
        @Subcomponent(modules = ManagerModule.class)
        interface Component {
            void inject(PreferencesManagerImpl.LanravoManagerImpl managerImpl);

            @Subcomponent.Builder
            interface Builder {
                @BindsInstance
                Builder lanravoManager(LanravoManager lanravoManager);
                @BindsInstance
                Builder managerModule(ManagerModule module);

                Component build();
            }
        }

        @Module
        class ManagerModule {
            @LanravoPreferencesScope
            @Provides
            LanravoPreferences provideLanravoPreferences(Context ctx) {
                return LanravoPreferences.instance(ctx);
            }
        }

        /**
         * One LanravoPreferences object exists per subcomponent under this scope.
         */
        @Scope
        @Retention(RetentionPolicy.RUNTIME)
        @Documented
        @interface LanravoPreferencesScope { }

        /**
         * The value comes straight from LanravoPreferences.
         */
        String getEnvironmentName();

        String getOTAVersion();

        String getApplicationVersion();

        void updateSettings(SettingCell[] settings);

        Map<String, String> getSettings();

        String getLanravoGameUrl();

        String getLastLocation();

        void setLastLocation(String lastLocation);
    }

}
