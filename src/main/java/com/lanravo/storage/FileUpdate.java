/*
 * Downloads a remote resource over HTTP and writes it atomically into app-private storage, then
 * reports the outcome to the asset manager. A JobService or a started Service reads a URL and a
 * path from its extras and runs an UpdateTask on the thread pool. The task fetches the URL and
 * maps the HTTP status to a result code; on 200 it writes the body through AtomicFileManager. When
 * the task finishes it calls onFileUpdateResult with the request code, then ends the job or stops
 * the service. Failed responses clear the stored ETag for the request URL.
 */
package com.lanravo.storage;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.util.AtomicFile;
import android.util.Log;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.AdHocHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

class FileUpdate {

    /**
     * One client is shared by every UpdateTask, wrapping the application's OkHttp client.
     */
    static AdHocHttpClient HTTP_CLIENT = new AdHocHttpClient(LanravoApplicationDelegate.getOkHttpClient());


    // Only error-level messages are written out
    private static void log(String tag, String level, String message) {

        switch (level) {
            case "e":
                Log.e(tag, message);
                break;
        }

    }

    /**
     * updateFile finishes the write, or rolls it back when write throws. AutoCloseable so that
     * try-with-resources closes the stream in any case. If updateFile was never called, close
     * does nothing.
     */
    static class AtomicFileManager implements AutoCloseable {

        private FileOutputStream mOutputStream;
        AtomicFile mAtomicFile;

        private Context mContext;
        /**
         * The target is path resolved against the directory that getParentFile picks; nothing is
         * opened until updateFile.
         */
        AtomicFileManager(String path, boolean doBackup, Context context) {
            mContext = context;
            File file = new File(getParentFile(doBackup), path);
            mAtomicFile = new AtomicFile(file);
        }

        /**
         * getNoBackupFilesDir exists only from API 21, so older devices use the backed-up files
         * directory whatever doBackup says.
         */
        private File getParentFile(boolean doBackup) {
            if (doBackup || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return mContext.getFilesDir();
            } else {
                return mContext.getNoBackupFilesDir();
            }
        }

        /**
         * AtomicFile writes to a side file. finishWrite replaces the target only after the whole
         * array is written, and failWrite discards a partial write so the previous contents
         * survive. The stream is kept in a field so close can release it.
         */
        void updateFile(byte[] data) throws IOException {
            mOutputStream = mAtomicFile.startWrite();
            try {
                mOutputStream.write(data);
            } catch (IOException e) {
                mAtomicFile.failWrite(mOutputStream);
                throw e;
            }
            mAtomicFile.finishWrite(mOutputStream);
        }


        @Override
        public void close() throws IOException {
            if (mOutputStream != null) mOutputStream.close();
        }
    }

    /**
     * The Integer result is the HTTP status for 304 and for unhandled statuses, and 200 once the
     * body is written. It is -1 when the bundle is invalid or a 200 body could not be written.
     */
    static class UpdateTask extends AsyncTask<Void, Void, Integer> {

        private static final String TAG = "FILE_UPDATE.UPDATE_TASK";
        Bundle mBundle;
        Context mContext;

        UpdateTask(Bundle bundle, Context context) {
            this.mBundle = bundle;
            this.mContext = context;
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // URL and PATH must both be present as Strings; otherwise no request is made and -1 is
            // reported.
            if (!isBundleValid()) {
                return -1;
            }

            String url = mBundle.getString(LanravoAssetManagerImpl.URL);
            String path = mBundle.getString(LanravoAssetManagerImpl.PATH);
            log(TAG, "d", String.format(Locale.getDefault(), "doInBackground: url: %s, path: %s", url, path));

            return update(url, path);

        }

        private boolean isBundleValid() {
            return (mBundle != null && mBundle.containsKey(LanravoAssetManagerImpl.URL) && mBundle.containsKey(LanravoAssetManagerImpl.PATH) && mBundle.get(LanravoAssetManagerImpl.URL) instanceof String && mBundle.get(LanravoAssetManagerImpl.PATH) instanceof String);
        }

        private static final String RESOURCE_NOT_FOUND = "Resource not found";

        private int update(String url, String path) {
            Response response;
            if (url != null) {
                response = HTTP_CLIENT.get(url);
            } else {
                response = HTTP_CLIENT.defaultResponse(RESOURCE_NOT_FOUND);
            }

            int result = handleResponse(response, path);

            // The response is closed only after handleResponse, because handleResourceUpdate reads
            // the body while it is still open.
            response.close();
            return result;
        }

        /**
         * Example: a 304 returns 304 and leaves the file alone; a 500 logs, clears the ETag and
         * returns 500; a 200 whose body fails to write returns -1.
         */
        private int handleResponse(Response response, String path) {
            int result;
            switch (response.code()) {
                case 200:
                    log(TAG, "d", "update: RemoteUrl Request SUCCESS: Handling Resource Update, Request: " + response.request().url() + " (" + response.code() + ")");
                    result = handleResourceUpdate(response, path) ? response.code() : -1;
                    break;
                case 304:
                    log(TAG, "d", "update: RemoteUrl Resource Not-Modified");
                    result = response.code();
                    break;
                default:
                    handleError("Unhandled Response: " + response.code(), response);
                    result = response.code();
                    break;
            }
            return result;
        }

        /**
         * bytes() loads the whole body into memory before the write starts. An IOException from
         * the read or the write goes through handleError, and false turns the result into -1.
         */
        private boolean handleResourceUpdate(Response response, String path) {
            if (response.body() == null) {
                handleError("handleResourceUpdate Error: Null Response Body", response);
                return false;
            }
            try (AtomicFileManager fileManager = new AtomicFileManager(path, doBackup(), mContext)) {
                fileManager.updateFile(response.body().bytes());
                return true;
            } catch (IOException ioException) {
                handleError(ioException.getMessage(), response);
                ioException.printStackTrace();
                return false;
            }
        }

        /**
         * A null response or request is tolerated; the ETag key is then the literal "null" and the
         * logged code -1.
         */
        private void handleError(String message, Response response) {
            Request request = response != null ? response.request() : null;
            String requestUrl = (request != null && request.url() != null) ? request.url().toString() : "null";
            PreferencesManager.LanravoManager lanravoManager = LanravoApplicationDelegate.getLanravoPreferencesManager();
            if (lanravoManager != null) lanravoManager.removeETag(requestUrl);
            int responseCode = response != null ? response.code() : -1;
            log(TAG, "e", String.format(Locale.getDefault(), "Update Failed with Error: %s, Request: %s (%d)", message, requestUrl, responseCode));
        }

        /**
         * A missing BACKUP key means backup. Otherwise only Boolean true or the String "true"
         * count, so the String "false" or an Integer 1 gives false and selects the no-backup
         * directory on API 21 and later.
         */
        private boolean doBackup() {
            return (!mBundle.containsKey(LanravoAssetManagerImpl.BACKUP) || ((mBundle.get(LanravoAssetManagerImpl.BACKUP) instanceof Boolean) && ((Boolean) mBundle.get(LanravoAssetManagerImpl.BACKUP))) || ((mBundle.get(LanravoAssetManagerImpl.BACKUP) instanceof String) && ("true".equals(mBundle.get(LanravoAssetManagerImpl.BACKUP)))));
        }

        /**
         * Runs on the main thread. The result is forwarded only when the bundle has REQUEST_CODE
         * and an asset manager exists; a cancelled task never reaches this method.
         */
        @Override
        protected void onPostExecute(Integer responseCode) {
            log(TAG, "d", "doInBackground: update COMPLETE: " + responseCode);

            if (mBundle != null && mBundle.containsKey(LanravoAssetManagerImpl.REQUEST_CODE)) {
                LanravoAssetManager assetManager = LanravoApplicationDelegate.getAssetManager();
                if (assetManager != null) {
                    assetManager.onFileUpdateResult(mBundle.getInt(LanravoAssetManagerImpl.REQUEST_CODE), responseCode);
                }
            }

        }
    }

    public static class UpdateJobService extends JobService {

        private static final String TAG = "FILE_UPDATE.JOB";
        UpdateTask mUpdateTask;

        @Override
        public boolean onStartJob(final JobParameters params) {

            log(TAG, "d", "UpdateJobService: lazyUpdate received");
            // Copies the job's PersistableBundle extras into a Bundle, which UpdateTask reads.
            Bundle extras = new Bundle(params.getExtras());
            mUpdateTask = new UpdateTask(extras, getBaseContext()) {
                @Override
                protected void onPostExecute(Integer responseCode) {
                    super.onPostExecute(responseCode);
                    // false tells the scheduler not to reschedule; this runs after the base class
                    // has reported the result.
                    jobFinished(params, false);
                }
            };
            mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // true keeps the job alive until jobFinished, since the work goes on in another
            // thread.
            return true;

        }

        @Override
        public boolean onStopJob(JobParameters jobParameters) {
            // After cancel, onPostExecute does not run, so no result is reported; returning true
            // asks the scheduler to retry.
            if (mUpdateTask != null)
                mUpdateTask.cancel(true);
            return true;
        }

        @Override
        public void onDestroy() {
            if (mUpdateTask != null)
                mUpdateTask.cancel(true);
            super.onDestroy();
        }
    }

    public static class UpdateService extends Service {

        private static final String TAG = "FILE_UPDATE.SERVICE";
        UpdateTask mUpdateTask;

        @Override
        public int onStartCommand(Intent intent, int flags, final int startId) {

            // Each start builds a new task and overwrites mUpdateTask, so onDestroy cancels only
            // the latest one. With null extras the task reports -1 to nobody, because REQUEST_CODE
            // cannot be read.
            log(TAG, "d", "UpdateService: " + (intent.getExtras() != null && LanravoAssetManagerImpl.LAZY.equals(intent.getExtras().get(LanravoAssetManagerImpl.TYPE)) ? "lazyUpdate received" : "forceUpdate received"));

            mUpdateTask = new UpdateTask(intent.getExtras(), getBaseContext()) {
                @Override
                protected void onPostExecute(Integer responseCode) {
                    super.onPostExecute(responseCode);
                    // stopSelf(startId) stops the service only if no later start request has come
                    // in.
                    stopSelf(startId);
                }
            };
            mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The system will not recreate the service if it is killed, so a download that was cut
            // off is not retried here.
            return Service.START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            mUpdateTask.cancel(true);
            super.onDestroy();
        }
    }

}
