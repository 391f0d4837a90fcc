package com.lanravo.storage;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.SparseArray;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.BundleUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.XmlParseHelper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.xmlpull.v1.XmlPullParserException;

public class LanravoAssetManagerImpl implements LanravoAssetManager {

    /**
     * Static, so ids stay stable for the life of the process across instances, but they are not
     * persisted; a restarted process numbers paths again in the order they are first requested.
     */
    private static final Map<String, Integer> FILE_UPDATE_IDS = new HashMap<>();

    private static final long FILE_UPDATE_DELAY_MILLIS = 30 * 60 * 1000; // 30min
    private static final long FILE_UPDATE_OVERRIDE_DEADLINE_MILLIS = FILE_UPDATE_DELAY_MILLIS * 2; // 1hr

    /**
     * Keys for the extras that getUpdateIntent puts on the update intent and that the scheduled
     * job copies into its extras.
     */
    static final String BACKUP = "BACKUP";
    static final String TYPE = "TYPE";
    static final String URL = "URL";
    static final String PATH = "PATH";
    static final String REQUEST_CODE = "REQUEST_CODE";
    static final String LAZY = "LAZY";

    private static final String ASSETS_SCHEME = "assets://";

    Component mAssetManagerComponent;
    @Inject
    Context mContext;
    @Inject
    AlarmManager mAlarmManager;
    @Inject
    IJobScheduler mJobScheduler;
    @Inject
    XmlParseHelper mXmlParseHelper;

    /**
     * Pending observers keyed by update id; an entry lives from storeUpdateObserver until
     * onFileUpdateResult delivers the result for that id.
     */
    private SparseArray<List<FileUpdateObserver>> mObservers = new SparseArray<>();

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, LanravoAssetManager lanravoAssetManager) {
        // Builds a subcomponent bound to the given manager, then fills this object's @Inject
        // fields; nothing else here works before this call.
        mAssetManagerComponent = appComponent.assetManagerBuilder()
                .lanravoAssetManager(lanravoAssetManager)
                .managerModule(new ManagerModule())
                .build();
        mAssetManagerComponent.inject(this);
    }

    @Override
    public String[] getDirectoryFileNames(String assetDirName) {
        File assetDir = assetDirName.startsWith("/") ? new File(assetDirName) : new File(mContext.getFilesDir(), assetDirName);
        File[] files = assetDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, which is reported as
        // an empty array rather than null.
        if (files == null) {
            return new String[0];
        }
        String[] filenames = new String[files.length];
        for (int i = 0; i < filenames.length; i++) {
            filenames[i] = files[i].getName();
        }
        return filenames;
    }

    @Override
    public boolean deleteLocalFile(String filePath) {
        boolean fileDeleted = false;
        // A path that existsLocalFile cannot find returns false without touching the disk again.
        if(!existsLocalFile(filePath)) {
            return fileDeleted;
        }
        File file = filePath.startsWith("/") ? new File(filePath) : new File(mContext.getFilesDir(), filePath);
        // Same lookup order as existsLocalFile: files directory or absolute path first, then the
        // no-backup directory on API 21+.
        if(!file.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            file = new File(mContext.getNoBackupFilesDir(), filePath);
        }
        if(file.exists()) {
            fileDeleted = file.delete();
        }
        return fileDeleted;
    }

    @Override
    public int getFileUpdateId(String filePath) {
        // Ids are handed out in first-seen order starting at 1: the first new path gets 1, the
        // second gets 2, and asking again for a known path returns its existing id.
        if (!FILE_UPDATE_IDS.containsKey(filePath)) {
            FILE_UPDATE_IDS.put(filePath, FILE_UPDATE_IDS.size() + 1);
        }
        return FILE_UPDATE_IDS.get(filePath);
    }

    @Override
    public void updateLocalFile(int id, String remoteLocation, String saveLocation,
                                FileUpdateObserver observer) {
        updateLocalFile(id, remoteLocation, saveLocation, observer, true);
    }

    @Override
    public void updateLocalFile(int id, String remoteLocation, String saveLocation,
                                FileUpdateObserver observer, boolean backupFile) {
        // With a null url or path nothing is scheduled and no observer is stored, so the caller's
        // observer is never called.
        if(remoteLocation != null && saveLocation != null) {
            storeUpdateObserver(id, observer);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The id doubles as the JobInfo id, so scheduling again with the same id replaces
                // a job still pending under that id.
                lazyUpdateLollipop(id, remoteLocation, saveLocation, backupFile);
            } else {
                lazyUpdatePreLollipop(id, remoteLocation, saveLocation, backupFile);
            }
        } else {
            String msg = String.format(Locale.getDefault(),
                    "(%s) updateLocalFile failed with invalid file path (url: %s, path: %s)",
                    "FILE_UPDATE", remoteLocation, saveLocation);
            ContraUtils.log(TAG, "e", msg);
        }
    }

    /**
     * Use only for API 21+
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void lazyUpdateLollipop(int id, String remoteLocation, String saveLocation,
                                    boolean backupFile) {
        ComponentName component = new ComponentName(mContext, FileUpdate.UpdateJobService.class);
        Intent updateIntent = getUpdateIntent(id, remoteLocation, saveLocation, backupFile);
        // JobInfo only accepts a PersistableBundle, so the intent extras are converted rather than
        // passed as a Bundle.
        PersistableBundle persistableBundle = BundleUtils.toPersistable(updateIntent.getExtras());

        // The job waits for network and device idle, but the override deadline of one hour forces
        // it to run even if those conditions are not met by then.
        JobInfo.Builder builder = new JobInfo.Builder(id, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(FILE_UPDATE_OVERRIDE_DEADLINE_MILLIS)
                .setRequiresDeviceIdle(true)
                .setExtras(persistableBundle);
        JobInfo jobInfo = builder.build();
        mJobScheduler.schedule(jobInfo);
    }

    /**
     * Use only below API 21
     */
    private void lazyUpdatePreLollipop(int id, String remoteLocation, String saveLocation,
                                       boolean backupFile) {
        if (mAlarmManager == null) {
            return;
        }
        long jobTrigger = SystemClock.elapsedRealtime() + FILE_UPDATE_DELAY_MILLIS;
        Intent updateIntent = getUpdateIntent(id, remoteLocation, saveLocation,
                backupFile);
        // Marks the request as lazy for the service; the API 21+ job path does not add this extra.
        updateIntent.putExtra(TYPE, LAZY);
        PendingIntent pendingIntent
                = PendingIntent.getService(mContext, id, updateIntent, 0);
        // ELAPSED_REALTIME counts time spent asleep but does not wake the device, so the alarm
        // fires at the first wake after 30 minutes.
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME,
                jobTrigger, pendingIntent);
    }

    @Override
    public void forceUpdateLocalFile(int id, String remoteLocation, String saveLocation,
                                     FileUpdateObserver observer) {
        forceUpdateLocalFile(id, remoteLocation, saveLocation, observer, true);
    }

    @Override
    public void forceUpdateLocalFile(int id, String remoteLocation, String saveLocation,
                                     FileUpdateObserver observer, boolean backupFile) {
        if(remoteLocation != null && saveLocation != null) {
            storeUpdateObserver(id, observer);
            Intent intent = getUpdateIntent(id, remoteLocation, saveLocation, backupFile);
            // Starts the update service at once, with no lazy marker and no network or idle
            // conditions.
            mContext.startService(intent);
        } else {
            String msg = String.format(Locale.getDefault(),
                    "(%s) forceUpdateLocalFile failed with invalid file path (url: %s, path: %s)",
                    "FILE_UPDATE", remoteLocation, saveLocation);
            ContraUtils.log(TAG, "e", msg);
        }
    }

    private void storeUpdateObserver(int id, FileUpdateObserver observer) {
        if(observer == null) {
            return;
        } else if(observer instanceof Context) {
            throw new IllegalArgumentException("Unable to report Long-Running Task result " +
                    "to Context. This is a memory leak.");
        }
        // Several observers may wait on one id; each new one is appended, and the same observer
        // stored twice is notified twice.
        List<FileUpdateObserver> observers = mObservers.get(id);
        if(observers == null) {
            observers = new ArrayList<>();
        }
        observers.add(observer);
        mObservers.put(id, observers);
    }

    @Override
    public void onFileUpdateResult(int id, Integer resultCode) {
        List<FileUpdateObserver> observers = mObservers.get(id);
        if(observers == null || observers.size() == 0) {
            return;
        }

        for(FileUpdateObserver observer : observers) {
            observer.onUpdateResult(id, resultCode);
        }
        // Removing after delivery makes each stored observer hear at most one result; a later
        // result for the same id is ignored unless new observers are stored.
        mObservers.remove(id);
    }

    @Override
    public boolean existsLocalFile(String filePath) {
        if(filePath.startsWith(ASSETS_SCHEME)) {
            String path = filePath.substring(ASSETS_SCHEME.length());
            try {
                String[] assets = mContext.getResources().getAssets().list("");
                List<String> assetList = Arrays.asList(assets);
                return assetList.contains(path);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            File file;
            if (filePath.startsWith("/")) {
                file = new File(filePath);
            } else {
                file = new File(mContext.getFilesDir(), filePath);
            }
            if(!file.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                file = new File(mContext.getNoBackupFilesDir(), filePath);
            }
            return file.exists();
        }
    }

    @Override
    public boolean isMinimumFileSize(String path, int minimumLengthBytes) {
        File file;
        if (path.startsWith("/")) {
            file = new File(path);
        } else {
            file = new File(mContext.getFilesDir(), path);
        }
        if(!file.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            file = new File(mContext.getNoBackupFilesDir(), path);
        }
        // The comparison is strict: a file of exactly minimumLengthBytes bytes returns false. A
        // missing file also returns false.
        return file.exists() && file.length() > minimumLengthBytes;
    }

    @Override
    public String getFileAbsolutePath(String path) {
        File file;
        // Unlike existsLocalFile, the no-backup directory is preferred here, and the files
        // directory or absolute path is only used when that file is missing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            file = new File(mContext.getNoBackupFilesDir(), path);
        } else {
            file = null;
        }
        if(file == null || !file.exists()) {
            if (path.startsWith("/")) {
                file = new File(path);
            } else {
                file = new File(mContext.getFilesDir(), path);
            }
        }
        // A path is returned even when no file exists at any location, so callers cannot use a
        // non-null result as proof that the file exists.
        return file.getAbsolutePath();
    }

    @Override
    public String getLocalFileDataString(String path) {
        if(path.startsWith(ASSETS_SCHEME)) {
            return getAssetDataString(path.substring(ASSETS_SCHEME.length()));
        } else {
            // On API 21+ a copy in the no-backup directory wins over one in the files directory.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                File file = new File(mContext.getNoBackupFilesDir(), path);
                if(file.exists()) {
                    return getFileDataString(file.getAbsolutePath(), true);
                }
            }
            if (path.startsWith("/")) {
                return getFileDataString(path, true);
            } else {
                // Relative paths are resolved against the files directory; a missing file raises
                // FileNotFoundException inside getFileDataString and yields "".
                return getFileDataString(path);
            }
        }
    }

    @Override
    public String getResourceFileDataString(int resId) {
        return getResourceDataString(resId);
    }

    @Override
    public <T extends XmlParseHelper.XmlParsable> T getResourceFileData(int resId, Class<T> clazz)
            throws XmlPullParserException, InstantiationException, IllegalAccessException, IOException {
        // The resource must be an XML resource; mapping it onto an instance of clazz is left to
        // XmlParseHelper.
        XmlResourceParser parser = mContext.getResources().getXml(resId);
        return mXmlParseHelper.parse(parser, clazz);
    }

    private String getAssetDataString(String filePath) {
        AssetManager mgr = mContext.getResources().getAssets();
        BufferedReader reader = null;
        try {
            // Decoding uses the platform default charset. Any open or read failure is logged and
            // "" is returned, so callers cannot tell an empty file from an error.
            reader = new BufferedReader(new InputStreamReader(mgr.open(filePath)));
            return getDataString(reader);
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            close(reader);
        }
        return "";
    }

    private String getFileDataString(String filePath) {
        return getFileDataString(filePath, false);
    }

    private String getFileDataString(String filePath, boolean isAbsolute) {
        File file;
        if(isAbsolute) {
            file = new File(filePath);
        } else {
            file = new File(mContext.getFilesDir(), filePath);
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            return getDataString(reader);
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            close(reader);
        }
        return "";
    }

    private String getResourceDataString(int resId) {
        Resources resources = mContext.getResources();
        BufferedReader reader = null;
        try {
            InputStream inputStream = resources.openRawResource(resId);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            return getDataString(reader);
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            close(reader);
        }
        return "";
    }

    /**
     * Lines are joined with "\n", and no newline is added after the last line. The separator is
     * added only once text exists, so leading blank lines disappear: for "", "", "a" the result is
     * "a".
     */
    private static String getDataString(BufferedReader reader) throws IOException {
        StringBuilder jsonString = new StringBuilder();
        String line = "";
        do {
            if(jsonString.length() > 0) {
                jsonString.append("\n");
            }
            jsonString.append(line);
        } while ((line = reader.readLine()) != null);

        return jsonString.toString();
    }

    private void close(Closeable closeable) {
        try {
            // When opening failed the reader is still null, and the NullPointerException from
            // close is caught and logged here instead of being thrown from the finally block.
            closeable.close();
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
        }
    }

    Intent getUpdateIntent(int requestCode, String url, String path,
                           boolean backupFile) {
        // Every update path, whether immediate, alarm or job, targets this service, and the job
        // copies these same extras.
        Intent intent = new Intent(mContext, FileUpdate.UpdateService.class);
        intent.putExtra(REQUEST_CODE, requestCode);
        intent.putExtra(URL, url);
        intent.putExtra(PATH, path);
        intent.putExtra(BACKUP, backupFile);
        return intent;
    }

    /**
     * Has the same injection pattern as the outer class but builds a separate theme subcomponent.
     */
    public static class ThemeManagerImpl implements ThemeManager {

        Component mThemeComponent;

        @Override
        public void inject(LanravoApplicationDelegate.AppComponent appComponent, ThemeManager themeManager) {
            mThemeComponent = appComponent.themeBuilder()
                    .themeManager(themeManager)
                    .managerModule(new ManagerModule())
                    .build();
            mThemeComponent.inject(this);
        }
    }
}
