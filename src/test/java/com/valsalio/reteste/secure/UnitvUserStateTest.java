/*
 * Builds one app's saved data under the blackbox tree of the Robolectric data directory: two
 * preference XML files and a SQLite database. The tests run backup, alter the data and run restore
 * to see which values return. Other tests leave a stale write-ahead log beside the database, or
 * feed input that backup must refuse while never writing its complete marker. The read and rows
 * helpers turn files back into sorted name maps and query results into strings.
 */
package com.valsalio.reteste.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class UnitvUserStateTest {
    private static final String APP = "com.global.unitviptv";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * User 7 in the path matches the userId passed to backup and restore.
     */
    private final File root = new File(context.getApplicationInfo().dataDir, "blackbox/data/user/7/" + APP);
    private final File config = new File(root, "shared_prefs/config.xml");
    private final File cache = new File(root, "shared_prefs/cache.config.xml");
    private final File database = new File(root, "databases/user_vod.db");

    private static void write(File file, String entries) throws IOException {
        file.getParentFile().mkdirs();
        // Wraps the entries in the map root element used by Android preference files.
        Files.write(file.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n" + entries
                + "\n</map>\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Each entry as name -> tag:value. */
    private static Map<String, String> read(File file) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        // "*" matches every element below the root. Ints and booleans take their value attribute
        // and strings their text. The TreeMap sorts by name, which the exact toString comparison
        // of the cache relies on.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getDocumentElement().getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element entry = (Element) nodes.item(i);
            String value = entry.hasAttribute("value") ? entry.getAttribute("value") : entry.getTextContent();
            entries.put(entry.getAttribute("name"), entry.getTagName() + ":" + value);
        }
        return entries;
    }

    private List<String> rows(String query) {
        List<String> rows = new ArrayList<>();
        // Opens read-only and returns each row's first column as a string.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    private void makeUserState() throws IOException {
        write(config, "<string name=\"guide_version\">3</string>\n<boolean name=\"BackIcon\" value=\"true\" />\n"
                + "<string name=\"theme\">dark</string>");
        write(cache, "<int name=\"live_last_tab\" value=\"2\" />\n<string name=\"live_last_channel_code\">c7</string>");
        database.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
        // The columns cover integer, text, real, blob and NULL; Other is a table that is gone
        // after restore.
        db.execSQL("CREATE TABLE Album_2_0 (id INTEGER PRIMARY KEY, title TEXT, score REAL, cover BLOB, note TEXT)");
        db.execSQL("CREATE TABLE Link_2_0 (album INTEGER, url TEXT)");
        db.execSQL("CREATE TABLE Other (x INTEGER)");
        db.execSQL("INSERT INTO Album_2_0 VALUES (1, 'Filme', 4.5, x'0102', NULL)");
        db.execSQL("INSERT INTO Link_2_0 VALUES (1, 'http://example.invalid/1')");
        db.setVersion(5);
        db.close();
    }

    @Test
    public void restoreBringsBackTheListedStateOnly() throws Exception {
        makeUserState();
        UnitvUserState.backup(context, APP, 7);
        // Every listed value changes and a volume key is added, so restored keys can be told from
        // kept ones.
        write(config, "<string name=\"guide_version\">9</string>\n<boolean name=\"BackIcon\" value=\"false\" />\n"
                + "<string name=\"theme\">light</string>\n<int name=\"volume\" value=\"4\" />");
        write(cache, "<int name=\"live_last_tab\" value=\"0\" />");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
        db.execSQL("DELETE FROM Album_2_0");
        db.setVersion(6);
        db.close();

        UnitvUserState.restore(context, APP, 7);

        Map<String, String> restored = read(config);
        // guide_version and BackIcon return to 3 and true while theme stays light and volume stays
        // 4. Only those config keys are restored, but the cache file comes back whole.
        assertEquals("string:3", restored.get("guide_version"));
        assertEquals("boolean:true", restored.get("BackIcon"));
        assertEquals("string:light", restored.get("theme"));
        assertEquals("int:4", restored.get("volume"));
        assertEquals("{live_last_channel_code=string:c7, live_last_tab=int:2}", read(cache).toString());
        // android_metadata is left out of the table list. typeof shows each value kept its storage
        // class, and user_version returns from 6 to 5.
        assertEquals(List.of("Album_2_0", "Link_2_0"), 
                rows("SELECT name FROM sqlite_master WHERE type='table' AND name != 'android_metadata' ORDER BY name"));
        assertEquals(List.of("integer|Filme|text|real|blob|null"), rows("SELECT typeof(id) || '|' || title || '|' || "
                + "typeof(title) || '|' || typeof(score) || '|' || typeof(cover) || '|' || typeof(note) FROM Album_2_0"));
        assertEquals(List.of("1 http://example.invalid/1"), rows("SELECT album || ' ' || url FROM Link_2_0"));
        assertEquals(List.of("5"), rows("PRAGMA user_version"));
    }

    @Test
    public void restoreDropsTheReplacedDatabaseLog() throws Exception {
        makeUserState();
        UnitvUserState.backup(context, APP, 7);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
        db.enableWriteAheadLogging();
        // With automatic checkpoints off, the DELETE stays in the -wal file. Closing checkpoints
        // the log, so its bytes are copied before close and written back after.
        db.rawQuery("PRAGMA wal_autocheckpoint=0", null).close();
        db.execSQL("DELETE FROM Album_2_0");
        File log = new File(database.getPath() + "-wal");
        byte[] frames = Files.readAllBytes(log.toPath());
        db.close();
        // The app was stopped with its write-ahead log still beside the database.
        Files.write(log.toPath(), frames);

        UnitvUserState.restore(context, APP, 7);

        // Filme is still there, so the stale log was not replayed over the restored database.
        assertEquals(List.of("Filme"), rows("SELECT title FROM Album_2_0"));
    }

    @Test
    public void refusesBrokenBackupsAndOtherApps() throws Exception {
        File complete = new File(context.getFilesDir(), "unitv-user-state-v1/7/complete");
        // A backup for another package writes nothing, so the following restore finds no backup
        // and throws.
        UnitvUserState.backup(context, "com.other.app", 7);
        assertFalse(complete.getParentFile().exists());
        assertThrows(IOException.class, () -> UnitvUserState.restore(context, APP, 7));

        makeUserState();
        // BackIcon stored as an int instead of a boolean makes backup fail, and no complete marker
        // is left.
        write(config, "<int name=\"BackIcon\" value=\"1\" />");
        IOException error = assertThrows(IOException.class, () -> UnitvUserState.backup(context, APP, 7));
        assertEquals("Unexpected guide type", error.getCause().getMessage());
        assertFalse(complete.exists());

        // config gets a valid type again, while the cache now carries a DOCTYPE declaring an
        // entity, which is refused.
        write(config, "<string name=\"guide_version\">3</string>");
        Files.write(cache.toPath(), "<?xml version='1.0'?><!DOCTYPE map [<!ENTITY x 'y'>]><map/>".getBytes(StandardCharsets.UTF_8));
        error = assertThrows(IOException.class, () -> UnitvUserState.backup(context, APP, 7));
        assertEquals("Invalid preferences XML", error.getCause().getMessage());
        assertFalse(complete.exists());
    }
}
