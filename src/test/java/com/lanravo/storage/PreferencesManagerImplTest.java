/*
 * Drives the three preference managers the application built, each through its getter. The default
 * manager's debug host lands in the default shared preferences, the user manager keeps the FTUE
 * flag, and the LanravoManager stores settings, ETags, denied permissions, the last location and
 * the fresh-install state.
 */
package com.lanravo.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.SettingCell;
import com.lanravo.util.GameSetting;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesManagerImplTest {

    private Application mApp;
    private PreferencesManager.LanravoManager mLanravoManager;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mLanravoManager = LanravoApplicationDelegate.getLanravoPreferencesManager();
    }

    @Test
    public void defaultManagerStoresTheDebugHost() {
        LanravoApplicationDelegate.getDefaultPreferencesManager().setDebugHttpHost("localhost:8081");
        // Stored under debug_http_host in the default SharedPreferences.
        assertEquals("localhost:8081",
                PreferenceManager.getDefaultSharedPreferences(mApp).getString("debug_http_host", null));
    }

    @Test
    public void userManagerKeepsTheFTUEFlag() {
        PreferencesManager.UserManager userManager = LanravoApplicationDelegate.getUserPreferencesManager();
        userManager.setSeenFTUE(true);
        assertTrue(userManager.getUser().hasSeenFTUE());
    }

    @Test
    public void settingsAreStoredAndRead() {
        mLanravoManager.updateSettings(new SettingCell[]{
                new SettingCell(GameSetting.GAME_ID.getKey(), "42"),
                new SettingCell(GameSetting.EXIT_ALLOWED.getKey(), "true")});

        // Settings come back keyed without their storage prefix.
        assertEquals(Map.of("game_id", "42", "exit_allowed", "true"), mLanravoManager.getSettings());
        assertEquals("42", mLanravoManager.getSetting("game_id"));
        assertEquals("42", mLanravoManager.getSetting(GameSetting.GAME_ID));
        // getGameId parses the stored string to a number; text that is not a number gives -1.
        assertEquals(42, mLanravoManager.getGameId());
        assertTrue(mLanravoManager.isExitAllowed());
        // A setting that was never stored reads false.
        assertFalse(mLanravoManager.isVirtualCurrencyOnly());

        // Overwrites game_id with text that cannot be parsed.
        mLanravoManager.updateSettings(new SettingCell[]{new SettingCell("game_id", "not a number")});
        assertEquals(-1, mLanravoManager.getGameId());
    }

    @Test
    public void storedValuesReadBack() {
        mLanravoManager.updateETag("http://localhost/a", "\"a\"");
        mLanravoManager.updateETag("http://localhost/b", "\"b\"");
        mLanravoManager.removeETag("http://localhost/b");
        assertEquals("\"a\"", mLanravoManager.getETag("http://localhost/a"));
        // Removing one URL's ETag leaves the other in place.
        assertFalse(mLanravoManager.hasETag("http://localhost/b"));

        assertFalse(mLanravoManager.hasDeniedPermission("android.permission.CAMERA"));
        mLanravoManager.setHasDeniedPermission("android.permission.CAMERA");
        assertTrue(mLanravoManager.hasDeniedPermission("android.permission.CAMERA"));
        // Each permission has its own flag.
        assertFalse(mLanravoManager.hasDeniedPermission("android.permission.RECORD_AUDIO"));

        mLanravoManager.setLastLocation("52.5,13.4");
        assertEquals("52.5,13.4", mLanravoManager.getLastLocation());
    }

    @Test
    public void freshInstallIsReportedOnce() throws Exception {
        String packageName = mApp.getPackageName();
        // Sets the package's first install time one second ahead of now before the first check.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(packageName).firstInstallTime =
                System.currentTimeMillis() + 1000;

        mLanravoManager.updateIsFreshInstall(mApp, packageName);
        assertTrue(mLanravoManager.isFreshInstall());
        mLanravoManager.updateIsFreshInstall(mApp, packageName);
        // A repeated check with the same install time reports not fresh, so a fresh install is
        // reported once.
        assertFalse(mLanravoManager.isFreshInstall());
    }
}
