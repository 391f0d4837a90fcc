/*
 * Declares the asset manager contract for updating, reading and deleting local files, along with
 * the Dagger subcomponent that injects its implementation. ManagerModule supplies a job scheduler
 * wrapper and the AlarmManager within the asset-manager scope. A nested ThemeManager follows the
 * same subcomponent pattern with an empty module.
 */
package com.lanravo.storage;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.XmlParseHelper;

import dagger.BindsInstance;
import dagger.Module;
import dagger.Provides;
import dagger.Subcomponent;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

import org.xmlpull.v1.XmlPullParserException;

public interface LanravoAssetManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoAssetManager> {

    String TAG = "LANRAVO_ASSET_MANAGER";

    void updateLocalFile(int key, String url, String fileName, FileUpdateObserver observer, boolean backup);

    void updateLocalFile(int key, String url, String fileName, FileUpdateObserver observer);

    void forceUpdateLocalFile(int key, String url, String fileName, FileUpdateObserver observer, boolean backup);
    
    void forceUpdateLocalFile(int key, String url, String fileName, FileUpdateObserver observer);

    String getResourceFileDataString(int resId);

    <T extends XmlParseHelper.XmlParsable> T getResourceFileData(int resId, Class<T> objectType) throws XmlPullParserException, InstantiationException, IllegalAccessException, IOException;

    String getLocalFileDataString(String fileName);

    String getFileAbsolutePath(String filePath);

    int getFileUpdateId(String filePath);

    boolean existsLocalFile(String fileName);

    boolean deleteLocalFile(String fileName);

    boolean isMinimumFileSize(String filePath, int minimumSize);
    
    /**
     * Receives the id of a finished update together with its result code.
     */
    public interface FileUpdateObserver {
        public void onUpdateResult(int updateId, int resultCode);
    }
    
    /**
     * FileUpdate.UpdateTask calls this after each download with the bundle's request code and the
     * task result: an HTTP status, or -1 for an invalid bundle or a failed write.
     */
    void onFileUpdateResult(int updateId, Integer result);

    String[] getDirectoryFileNames(String assetDirName);

    @LanravoAssetManagerScope
    @Subcomponent(modules = ManagerModule.class)
    interface Component {
        void inject(LanravoAssetManagerImpl lanravoAssetManager);

        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder lanravoAssetManager(LanravoAssetManager lanravoAssetManager);
            @BindsInstance
            Builder managerModule(ManagerModule module);

            Component build();
        }
    }

    @Module
    class ManagerModule {
        @LanravoAssetManagerScope
        @Provides
        IJobScheduler provideScheduler(Context ctx) {
            // JobScheduler exists only from API 21, so on older devices schedule drops the job
            // without notice; a missing system service is ignored the same way.
            return new IJobScheduler() {
                @Override
                public void schedule(JobInfo info) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        if (scheduler != null) {
                            scheduler.schedule(info);
                        }
                    }
                }
            };
        }
        /**
         * Scoped, so one AlarmManager serves the whole subcomponent.
         */
        @LanravoAssetManagerScope
        @Provides
        AlarmManager provideAlarmManager(Context ctx) {
            return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        }
    }

    interface IJobScheduler {
        void schedule(JobInfo info);
    }

    /**
     * Bindings marked with this scope are created once per asset manager subcomponent.
     */
    @Scope
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @interface LanravoAssetManagerScope { }

    interface  ThemeManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, ThemeManager> {

        @ThemeScope
        @Subcomponent(modules = ManagerModule.class)
        interface Component {
            void inject(LanravoAssetManagerImpl.ThemeManagerImpl manager);

            @Subcomponent.Builder
            interface Builder {
                @BindsInstance
                Builder themeManager(ThemeManager manager);
                @BindsInstance
                Builder managerModule(ManagerModule module);

                Component build();
            }
        }

        /**
         * Provides no bindings, so the theme component holds only the manager instance and the
         * module it is built with.
         */
        @Module
        class ManagerModule {

        }

        @Scope
        @Retention(RetentionPolicy.RUNTIME)
        @Documented
        @interface ThemeScope { }
    }

}
