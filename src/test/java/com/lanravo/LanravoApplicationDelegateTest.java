/*
 * Checks that the test application is a LanravoApplicationDelegate and that its onCreate left
 * every getter returning a working manager: an asset is found, the version reads 1.0, a new user
 * has not seen the FTUE, and storing the debug host does not throw.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanravoApplicationDelegateTest {

    @Test
    public void startInjectsEveryManager() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LanravoApplicationDelegate);

        assertTrue(LanravoApplicationDelegate.getAssetManager().existsLocalFile("assets://sample.txt"));
        assertEquals("1.0", LanravoApplicationDelegate.getLanravoPreferencesManager().getApplicationVersion());
        assertFalse(LanravoApplicationDelegate.getUserPreferencesManager().getUser().hasSeenFTUE());
        LanravoApplicationDelegate.getDefaultPreferencesManager().setDebugHttpHost("localhost:8081");
        // Every call returns the one shared client.
        assertSame(LanravoApplicationDelegate.getOkHttpClient(), LanravoApplicationDelegate.getOkHttpClient());
    }
}
