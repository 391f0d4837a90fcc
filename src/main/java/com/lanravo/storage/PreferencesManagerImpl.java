/*
 * Implements the three preference managers as thin wrappers that pass each call to an injected
 * preference store. inject must run first: it builds the matching subcomponent from the
 * application component and fills the @Inject field, and until then every call finds a null field.
 * LanravoManagerImpl adds a little logic of its own: it parses the game id, keeps a per-process
 * fresh-install flag, and answers ETag lookups through the map returned by getETags.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameSetting;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

public class PreferencesManagerImpl implements PreferencesManager {

    public static class DefaultManagerImpl implements DefaultManager {
        @Inject
        @Named("Default")
        SharedPreferences mDefaultPreferences;

        /**
         * Held so that the subcomponent, and the scoped SharedPreferences it provides, stays
         * reachable after inject.
         */
        DefaultManager.Component mDefaultComponent;

        @Override
        public void inject(LanravoApplicationDelegate.AppComponent component, DefaultManager defaultManager) {
            // Each call builds with a new ManagerModule, so calling inject again makes a new
            // subcomponent with new scoped instances.
            mDefaultComponent = component.defaultPreferencesManagerBuilder().defaultManager(defaultManager)
                    .managerModule(new ManagerModule())
                    .build();
            mDefaultComponent.inject(this);
        }

        private static final String DEBUG_HTTP_HOST = "debug_http_host";

        @Override
        public void setDebugHttpHost(String host) {
            // apply changes the in-memory value at once and writes to disk in the background,
            // reporting no failure.
            mDefaultPreferences.edit().putString(DEBUG_HTTP_HOST, host).apply();
        }
    }


    public static class UserManagerImpl implements UserManager {

        @Inject
        LanravoUserPreferences mUserPreferences;

        Component mUserComponent;

        @Override
        public void inject(LanravoApplicationDelegate.AppComponent component, UserManager userManager) {
            // Same build-then-inject sequence as the default manager, through the user preferences
            // builder.
            mUserComponent = component.userPreferencesManagerBuilder().userManager(userManager)
                    .managerModule(new ManagerModule())
                    .build();
            mUserComponent.inject(this);
        }

        @Override
        public User getUser() {
            return mUserPreferences.getUser();
        }

        @Override
        public void setSeenFTUE(boolean hasSeenFTUE) {
            mUserPreferences.setSeenFTUE(hasSeenFTUE);
        }
    }

    public static class LanravoManagerImpl implements LanravoManager {

        @Inject
        LanravoPreferences mLanravoPreferences;

        Component mLanravoComponent;

        /**
         * Process-local and never persisted: it starts false and only updateIsFreshInstall changes
         * it.
         */
        private boolean isFreshInstall = false;

        @Override
        public void inject(LanravoApplicationDelegate.AppComponent component, LanravoManager lanravoManager) {
            mLanravoComponent = component.lanravoPreferencesManagerBuilder().lanravoManager(lanravoManager)
                    .managerModule(new ManagerModule())
                    .build();
            mLanravoComponent.inject(this);
        }

        @Override
        public boolean isProductionEnvironment() {
            return mLanravoPreferences.isProductionEnvironment();
        }

        @Override
        public boolean useLocalPackager() {
            return mLanravoPreferences.useLocalPackager();
        }

        @Override
        public String getLocalPackagerIp() {
            return mLanravoPreferences.getLocalPackagerIp();
        }

        @Override
        public void setOnSaveAccountScreen(boolean onSaveAccountScreen) {
            mLanravoPreferences.setOnSaveAccountScreen(onSaveAccountScreen);
        }

        @Override
        public boolean isVirtualCurrencyOnly() {
            return mLanravoPreferences.isVirtualCurrencyOnly();
        }

        @Override
        public boolean hasSeenFTUEPlayTabTutorial() {
            return mLanravoPreferences.hasSeenFTUEPlayTabTutorial();
        }

        @Override
        public boolean hasSeenFTUEMatchStreamTutorial() {
            return mLanravoPreferences.hasSeenFTUEMatchStreamTutorial();
        }

        @Override
        public boolean hasDeniedPermission(String permission) {
            return mLanravoPreferences.hasDeniedPermission(permission);
        }

        @Override
        public void setHasDeniedPermission(String permission) {
            mLanravoPreferences.setHasDeniedPermission(permission);
        }

        @Override
        public boolean isExitAllowed() {
            return mLanravoPreferences.isExitAllowed();
        }

        @Override
        public int getGameId() {
            try {
                // Integer.parseInt throws NumberFormatException for null as well as for
                // non-numeric text, so "42" gives 42 while "abc" or null gives -1.
                return Integer.parseInt(mLanravoPreferences.getGameId());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        public boolean hasETag(String url) {
            // Each call fetches the map again; reads go through getETags, while writes go through
            // updateETag and removeETag.
            return mLanravoPreferences.getETags().containsKey(url);
        }

        @Override
        public String getETag(String url) {
            // Map.get gives null when no tag is stored for url.
            return mLanravoPreferences.getETags().get(url);
        }

        @Override
        public void updateETag(String url, String eTag) {
            mLanravoPreferences.updateETag(url, eTag);
        }

        @Override
        public void removeETag(String url) {
            mLanravoPreferences.removeETag(url);
        }

        @Override
        public String getSetting(GameSetting gameSetting) {
            return mLanravoPreferences.getSetting(gameSetting);
        }

        @Override
        public String getSetting(String key) {
            return mLanravoPreferences.getSetting(key);
        }

        @Override
        public boolean isFreshInstall() {
            return isFreshInstall;
        }

        @Override
        public void updateIsFreshInstall(Context context, String appPackageName) {
            try {
                // Example: stored 1000, package reports 2000, so the install is fresh and 2000 is
                // stored; the next launch compares 2000 with 2000 and is not fresh. A reinstall
                // brings a newer first-install time and sets the flag again.
                long oldFirstInstallTime = mLanravoPreferences.getFirstInstallTime();
                long newFirstInstallTime = context.getPackageManager().getPackageInfo(appPackageName, 0).firstInstallTime;
                // Strict less-than, so equal times mean the install is not fresh.
                isFreshInstall = oldFirstInstallTime < newFirstInstallTime;
                mLanravoPreferences.setFirstInstallTime(newFirstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package cannot be found, the flag and the stored time keep their previous
                // values.
                ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not determine first install time");
            }
        }

        @Override
        public String getEnvironmentName() {
            return mLanravoPreferences.getEnvironmentName();
        }

        @Override
        public String getOTAVersion() {
            return mLanravoPreferences.getOTAVersion();
        }

        @Override
        public String getApplicationVersion() {
            return mLanravoPreferences.getApplicationVersion();
        }

        @Override
        public void updateSettings(SettingCell[] settings) {
            mLanravoPreferences.updateSettings(settings);
        }

        @Override
        public Map<String, String> getSettings() {
            return mLanravoPreferences.getSettings();
        }

        @Override
        public String getLanravoGameUrl() {
            return mLanravoPreferences.getLanravoGameUrl();
        }

        @Override
        public String getLastLocation() {
            return mLanravoPreferences.getLastLocation();
        }

        @Override
        public void setLastLocation(String lastLocation) {
            mLanravoPreferences.setLastLocation(lastLocation);
        }
    }

}
