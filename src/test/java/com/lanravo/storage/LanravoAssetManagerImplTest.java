package com.lanravo.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.util.XmlParseHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class LanravoAssetManagerImplTest {

    private Application mApp;
    private LanravoAssetManager mAssetManager;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mAssetManager = LanravoApplicationDelegate.getAssetManager();
    }

    private File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        // Creates parent directories so nested names such as dir/a.txt can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void readsLocalFilesAndAssets() throws Exception {
        File plain = write(mApp.getFilesDir(), "plain.txt", "one\ntwo\n");
        // Lines come back joined with newlines but without the final one; a relative name and the
        // absolute path of the same file read alike.
        assertEquals("one\ntwo", mAssetManager.getLocalFileDataString("plain.txt"));
        assertEquals("one\ntwo", mAssetManager.getLocalFileDataString(plain.getAbsolutePath()));

        write(mApp.getNoBackupFilesDir(), "plain.txt", "no backup");
        // With plain.txt in both directories, the no-backup copy wins.
        assertEquals("no backup", mAssetManager.getLocalFileDataString("plain.txt"));

        assertEquals("asset line one\nasset line two", mAssetManager.getLocalFileDataString("assets://sample.txt"));
    }

    /**
     * Collects the name attribute of each item tag; it is public and static with a no-argument
     * constructor because the model is created from its class.
     */
    public static class Items implements XmlParseHelper.XmlParsable {
        final List<String> mNames = new ArrayList<>();

        @Override
        public void onStartTag(XmlPullParser parser) {
            if ("item".equals(parser.getName())) {
                mNames.add(parser.getAttributeValue(null, "name"));
            }
        }
    }

    @Test
    public void readsResources() throws Exception {
        assertEquals("raw line one\nraw line two", mAssetManager.getResourceFileDataString(R.raw.sample));
        // The XML resource is parsed into a new Items, with names in document order.
        assertEquals(List.of("first", "second"), mAssetManager.getResourceFileData(R.xml.sample, Items.class).mNames);
    }

    @Test
    public void answersFileQueries() throws Exception {
        write(mApp.getFilesDir(), "dir/a.txt", "12345");
        write(mApp.getNoBackupFilesDir(), "nb.txt", "x");

        assertTrue(mAssetManager.existsLocalFile("dir/a.txt"));
        assertTrue(mAssetManager.existsLocalFile("nb.txt"));
        assertFalse(mAssetManager.existsLocalFile("assets://missing.txt"));
        assertEquals(new File(mApp.getNoBackupFilesDir(), "nb.txt").getAbsolutePath(), mAssetManager.getFileAbsolutePath("nb.txt"));
        // A name found nowhere resolves into the files directory, giving a path for a new file.
        assertEquals(new File(mApp.getFilesDir(), "new.txt").getAbsolutePath(), mAssetManager.getFileAbsolutePath("new.txt"));

        assertTrue(mAssetManager.isMinimumFileSize("dir/a.txt", 4));
        // The file holds 5 bytes: a minimum of 4 passes and 5 fails, so the size must exceed the
        // minimum.
        assertFalse(mAssetManager.isMinimumFileSize("dir/a.txt", 5));
        assertArrayEquals(new String[]{"a.txt"}, mAssetManager.getDirectoryFileNames("dir"));
        // Names only, not paths; a missing directory gives an empty array, not null.
        assertArrayEquals(new String[0], mAssetManager.getDirectoryFileNames("missing"));

        assertTrue(mAssetManager.deleteLocalFile("nb.txt"));
        assertFalse(mAssetManager.existsLocalFile("nb.txt"));
        assertFalse(mAssetManager.deleteLocalFile("nb.txt"));
        File absolute = write(mApp.getCacheDir(), "abs.txt", "y");
        // An absolute path outside the managed directories is deleted as given.
        assertTrue(mAssetManager.deleteLocalFile(absolute.getAbsolutePath()));
        assertFalse(absolute.exists());

        int first = mAssetManager.getFileUpdateId("ids/first.json");
        assertEquals(first + 1, mAssetManager.getFileUpdateId("ids/second.json"));
        // Ids are handed out in order of first request and stay fixed per name.
        assertEquals(first, mAssetManager.getFileUpdateId("ids/first.json"));
    }
}
