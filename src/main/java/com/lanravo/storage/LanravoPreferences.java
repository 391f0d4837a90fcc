/*
 * Wraps one private SharedPreferences file for app-wide values: flags and strings under fixed
 * keys, plus three families of entries whose keys are a prefix followed by a URL, a setting key or
 * a permission name. Writes go through apply, so they reach memory at once and disk later.
 * getPrefixed reads a family back whole by scanning every stored entry and stripping the prefix.
 * Typed setting getters resolve a GameSetting to its key and read the string stored under the
 * setting prefix. The application version comes from the PackageManager, not from the file.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.lanravo.model.SettingCell;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameSetting;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's own stored values. Settings, ETags and denied permissions are each kept under a key
 * prefix, one entry apiece.
 */
public class LanravoPreferences {

    private static final String TAG = "LANRAVO_PREFERENCES";
    private static final String PREFERENCES_NAME = "lanravo_preferences";

    private static final String SETTING_PREFIX = "setting.";
    private static final String ETAG_PREFIX = "etag.";
    private static final String DENIED_PERMISSION_PREFIX = "denied_permission.";
    private static final String PRODUCTION_ENVIRONMENT = "production_environment";
    private static final String USE_LOCAL_PACKAGER = "use_local_packager";
    private static final String LOCAL_PACKAGER_IP = "local_packager_ip";
    private static final String ON_SAVE_ACCOUNT_SCREEN = "on_save_account_screen";
    private static final String SEEN_FTUE_PLAY_TAB_TUTORIAL = "seen_ftue_play_tab_tutorial";
    private static final String SEEN_FTUE_MATCH_STREAM_TUTORIAL = "seen_ftue_match_stream_tutorial";
    private static final String FIRST_INSTALL_TIME = "first_install_time";
    private static final String ENVIRONMENT_NAME = "environment_name";
    private static final String OTA_VERSION = "ota_version";
    private static final String LAST_LOCATION = "last_location";

    /**
     * Rebuilt by instance whenever a caller's application context differs from the one it holds.
     */
    private static LanravoPreferences sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private LanravoPreferences(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One per process, that is one per application context.
     */
    public static synchronized LanravoPreferences instance(Context context) {
        // Keeping the application context, never the caller's, avoids holding an Activity and
        // makes the identity check below compare like with like.
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new LanravoPreferences(appContext);
        }
        return sInstance;
    }

    public boolean isProductionEnvironment() {
        // Unset means production; the environment name below defaults the same way.
        return mPreferences.getBoolean(PRODUCTION_ENVIRONMENT, true);
    }

    public boolean useLocalPackager() {
        return mPreferences.getBoolean(USE_LOCAL_PACKAGER, false);
    }

    public String getLocalPackagerIp() {
        return mPreferences.getString(LOCAL_PACKAGER_IP, null);
    }

    public void setOnSaveAccountScreen(boolean onSaveAccountScreen) {
        mPreferences.edit().putBoolean(ON_SAVE_ACCOUNT_SCREEN, onSaveAccountScreen).apply();
    }

    public boolean hasSeenFTUEPlayTabTutorial() {
        return mPreferences.getBoolean(SEEN_FTUE_PLAY_TAB_TUTORIAL, false);
    }

    public boolean hasSeenFTUEMatchStreamTutorial() {
        return mPreferences.getBoolean(SEEN_FTUE_MATCH_STREAM_TUTORIAL, false);
    }

    public boolean hasDeniedPermission(String permission) {
        return mPreferences.getBoolean(DENIED_PERMISSION_PREFIX + permission, false);
    }

    public void setHasDeniedPermission(String permission) {
        // Only ever stores true; nothing in this class clears a denial.
        mPreferences.edit().putBoolean(DENIED_PERMISSION_PREFIX + permission, true).apply();
    }

    public long getFirstInstallTime() {
        // 0 when no install time was ever stored.
        return mPreferences.getLong(FIRST_INSTALL_TIME, 0L);
    }

    public void setFirstInstallTime(long firstInstallTime) {
        mPreferences.edit().putLong(FIRST_INSTALL_TIME, firstInstallTime).apply();
    }

    public String getEnvironmentName() {
        return mPreferences.getString(ENVIRONMENT_NAME, "production");
    }

    public String getOTAVersion() {
        return mPreferences.getString(OTA_VERSION, null);
    }

    public String getApplicationVersion() {
        try {
            // versionName comes from the installed package; when the package cannot be found the
            // failure is logged and null returned.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log(TAG, "e", e, "Could not determine application version");
            return null;
        }
    }

    public String getLastLocation() {
        return mPreferences.getString(LAST_LOCATION, null);
    }

    public void setLastLocation(String lastLocation) {
        mPreferences.edit().putString(LAST_LOCATION, lastLocation).apply();
    }

    /* ETags, keyed by URL */

    public Map<String, String> getETags() {
        return getPrefixed(ETAG_PREFIX);
    }

    public void updateETag(String url, String eTag) {
        mPreferences.edit().putString(ETAG_PREFIX + url, eTag).apply();
    }

    public void removeETag(String url) {
        mPreferences.edit().remove(ETAG_PREFIX + url).apply();
    }

    /* Settings */

    public void updateSettings(SettingCell[] settings) {
        // One editor for all cells, so they are applied together; stored settings absent from the
        // array stay as they are.
        SharedPreferences.Editor editor = mPreferences.edit();
        for (SettingCell setting : settings) {
            // A key repeated in the array keeps its last value.
            editor.putString(SETTING_PREFIX + setting.getKey(), setting.getValue());
        }
        editor.apply();
    }

    public Map<String, String> getSettings() {
        return getPrefixed(SETTING_PREFIX);
    }

    public String getSetting(String key) {
        // null when the key was never stored.
        return mPreferences.getString(SETTING_PREFIX + key, null);
    }

    public String getSetting(GameSetting gameSetting) {
        return getSetting(gameSetting.getKey());
    }

    public String getGameId() {
        return getSetting(GameSetting.GAME_ID);
    }

    public String getLanravoGameUrl() {
        return getSetting(GameSetting.GAME_URL);
    }

    public boolean isVirtualCurrencyOnly() {
        // parseBoolean gives true only for "true" in any letter case; an unset setting (null) or
        // any other text gives false.
        return Boolean.parseBoolean(getSetting(GameSetting.VIRTUAL_CURRENCY_ONLY));
    }

    public boolean isExitAllowed() {
        return Boolean.parseBoolean(getSetting(GameSetting.EXIT_ALLOWED));
    }

    private Map<String, String> getPrefixed(String prefix) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            // Only keys with the prefix count; e.g. setting.game_id is returned as game_id.
            if (entry.getKey().startsWith(prefix)) {
                // This class writes the setting and ETag prefixes only with putString, so the cast
                // holds for those families.
                values.put(entry.getKey().substring(prefix.length()), (String) entry.getValue());
            }
        }
        return values;
    }
}
