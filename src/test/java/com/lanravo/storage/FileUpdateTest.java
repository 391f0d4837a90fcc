/*
 * Runs LanravoAssetManager's file updates end to end against a MockWebServer. A forced update
 * starts a service, which the helper builds and runs to completion, while a lazy update schedules
 * a job that the test starts by hand. Every result reaches the observer as an id:code string in
 * mResults, so each test ends by comparing that list. The cases cover overwriting a file, writing
 * lazy updates to the no-backup directory, sending and storing ETags, and the inputs that start
 * nothing or report a failure.
 */
package com.lanravo.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.util.AtomicFile;

import com.lanravo.LanravoApplicationDelegate;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUpdateTest {

    private final MockWebServer mServer = new MockWebServer();
    private final List<String> mResults = new ArrayList<>();
    private final LanravoAssetManager.FileUpdateObserver mObserver =
            (updateId, resultCode) -> mResults.add(updateId + ":" + resultCode);
    private Application mApp;
    private LanravoAssetManager mAssetManager;

    @Before
    public void setUp() throws Exception {
        mServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mAssetManager = LanravoApplicationDelegate.getAssetManager();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    /** Does the system's part: runs the service that startService asked for, to its end. */
    private void runStartedService(Intent intent) throws Exception {
        FileUpdate.UpdateService service = Robolectric.buildService(FileUpdate.UpdateService.class, intent)
                .create().startCommand(0, 1).get();
        // Waits up to ten seconds for the background update, then idles the main looper so results
        // posted there reach the observer.
        service.mUpdateTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runStartedService() throws Exception {
        // Takes the intent that startService recorded; null when nothing was started.
        runStartedService(shadowOf(mApp).getNextStartedService());
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void forcedUpdateWritesTheFileAndReportsOnce() throws Exception {
        mServer.enqueue(new MockResponse().setBody("old body"));
        // Served in order: the first call gets old body, the second forced body.
        mServer.enqueue(new MockResponse().setBody("forced body"));
        String url = mServer.url("/forced.txt").toString();

        mAssetManager.forceUpdateLocalFile(11, url, "forced.txt", mObserver);
        runStartedService();
        mAssetManager.forceUpdateLocalFile(11, url, "forced.txt", mObserver);
        runStartedService();

        // A forced update runs even when the file is already there, and each call reports once.
        assertEquals(List.of("11:200", "11:200"), mResults);
        assertEquals("forced body", read(new File(mApp.getFilesDir(), "forced.txt")));
        assertEquals("forced body", mAssetManager.getLocalFileDataString("forced.txt"));
        // A finished write leaves no backup that a later AtomicFile read would restore.
        assertEquals("forced body", new String(new AtomicFile(new File(mApp.getFilesDir(), "forced.txt")).readFully(), "UTF-8"));
        // A result delivered after the update has already reported reaches no observer.
        mAssetManager.onFileUpdateResult(11, 200);
        assertEquals(2, mResults.size());
    }

    @Test
    public void lazyUpdateRunsAsAJob() throws Exception {
        mServer.enqueue(new MockResponse().setBody("lazy body"));
        String url = mServer.url("/lazy.txt").toString();

        // The last argument false makes this a lazy update: a JobScheduler job whose id is the
        // update id, with URL and REQUEST_CODE extras.
        mAssetManager.updateLocalFile(12, url, "lazy.txt", mObserver, false);
        JobInfo job = mApp.getSystemService(JobScheduler.class).getPendingJob(12);
        assertEquals(url, job.getExtras().getString("URL"));
        assertEquals(12, job.getExtras().getInt("REQUEST_CODE"));

        FileUpdate.UpdateJobService service = Robolectric.buildService(FileUpdate.UpdateJobService.class).create().get();
        // Built by hand from the pending job's id and extras, which is what onStartJob reads.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        // true means the work goes on in mUpdateTask after onStartJob returns.
        assertTrue(service.onStartJob(params));
        service.mUpdateTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("12:200"), mResults);
        // Lazy updates write to the no-backup directory, never the files directory.
        assertEquals("lazy body", read(new File(mApp.getNoBackupFilesDir(), "lazy.txt")));
        assertFalse(new File(mApp.getFilesDir(), "lazy.txt").exists());
    }

    @Test
    public void conditionalUpdateUsesTheETag() throws Exception {
        String url = mServer.url("/cond.txt").toString();
        PreferencesManager.LanravoManager lanravoManager = LanravoApplicationDelegate.getLanravoPreferencesManager();
        mServer.enqueue(new MockResponse().setBody("v1").setHeader("ETag", "\"e1\""));
        mServer.enqueue(new MockResponse().setResponseCode(304));
        // Three replies: a 200 with an ETag, a 304 and a 404.
        mServer.enqueue(new MockResponse().setResponseCode(404));

        mAssetManager.forceUpdateLocalFile(13, url, "cond.txt", mObserver);
        runStartedService();
        // No ETag is stored yet, so the first request is unconditional, and its 200 stores e1
        // under the URL.
        assertNull(mServer.takeRequest().getHeader("If-None-Match"));
        assertEquals("\"e1\"", lanravoManager.getETag(url));

        mAssetManager.forceUpdateLocalFile(13, url, "cond.txt", mObserver);
        runStartedService();
        // The second request sends the stored ETag and gets 304, which leaves the file untouched.
        assertEquals("\"e1\"", mServer.takeRequest().getHeader("If-None-Match"));

        mAssetManager.forceUpdateLocalFile(13, url, "cond.txt", mObserver);
        runStartedService();

        assertEquals(List.of("13:200", "13:304", "13:404"), mResults);
        assertEquals("v1", mAssetManager.getLocalFileDataString("cond.txt"));
        // The 404 keeps the v1 file but clears the URL's ETag.
        assertFalse(lanravoManager.hasETag(url));
    }

    /**
     * A ContextWrapper with no base context, used to check that forceUpdateLocalFile refuses an
     * observer that is a Context.
     */
    static class ContextObserver extends ContextWrapper implements LanravoAssetManager.FileUpdateObserver {
        ContextObserver() {
            super(null);
        }

        @Override
        public void onUpdateResult(int updateId, int resultCode) {
        }
    }

    @Test
    public void mistakesStartNothingOrReportFailure() throws Exception {
        mAssetManager.forceUpdateLocalFile(14, null, "none.txt", mObserver);
        mAssetManager.updateLocalFile(14, null, "none.txt", mObserver);
        // A null URL neither starts a service nor schedules a job, and reports nothing to the
        // observer.
        assertNull(shadowOf(mApp).getNextStartedService());
        assertNull(mApp.getSystemService(JobScheduler.class).getPendingJob(14));

        try {
            mAssetManager.forceUpdateLocalFile(15, mServer.url("/x").toString(), "x.txt", new ContextObserver());
            throw new AssertionError("a Context observer was accepted");
        } catch (IllegalArgumentException expected) {
            assertNull(shadowOf(mApp).getNextStartedService());
        }

        mAssetManager.forceUpdateLocalFile(16, mServer.url("/x").toString(), "x.txt", mObserver);
        Intent withoutUrl = shadowOf(mApp).getNextStartedService();
        withoutUrl.removeExtra("URL");
        runStartedService(withoutUrl);
        // A started intent without its URL makes no request and reports -1 for update 16.
        assertEquals(0, mServer.getRequestCount());
        // An intent with no extras at all reports nothing.
        runStartedService(new Intent(mApp, FileUpdate.UpdateService.class));

        // An unreachable server answers the local 404 and clears the URL's ETag.
        String url = mServer.url("/gone.txt").toString();
        LanravoApplicationDelegate.getLanravoPreferencesManager().updateETag(url, "\"old\"");
        mServer.shutdown();
        mAssetManager.forceUpdateLocalFile(17, url, "gone.txt", mObserver);
        runStartedService();

        assertEquals(List.of("16:-1", "17:404"), mResults);
        assertFalse(LanravoApplicationDelegate.getLanravoPreferencesManager().hasETag(url));
        // No file is left behind for the failed update.
        assertFalse(mAssetManager.existsLocalFile("gone.txt"));
    }
}
