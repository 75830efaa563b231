/*
 * Copies a chosen subset of one app's preferences and two of its database tables between that
 * app's per-user data directory and a per-user snapshot directory in this app's files dir. backup
 * clears the snapshot's "complete" marker and old files, writes filtered preference files and a
 * rebuilt database, and only then creates the marker; restore refuses to run without the marker
 * and copies the other way, merging preferences into the existing files. Every write goes first to
 * a ".tmp" file that commit swaps into place. Any failure is rethrown as an IOException wrapping
 * its cause.
 */
package com.valsalio.reteste.secure;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Backs up and restores a selected set of UniTV preferences and database tables.
 */
public final class UnitvUserState {
    /**
     * Keys kept from config.xml; prefs requires guide_version to be a string entry and every other
     * key here to be a boolean entry.
     */
    private static final String[] GUIDES = {"guide_version", "BackIcon", "VodThumbnail", "LiveSearch",
            "GlobalSearch", "VodInfoBar", "VodInfoBarPlayer", "VodDetailSubtitle", "VodDetailQuality", "LiveMenu"};
    /**
     * Keys kept from cache.config.xml; prefs requires live_last_channel_code to be a string entry
     * and the other three to be int entries.
     */
    private static final String[] LIVE = {"live_last_tab", "live_last_column_id", "live_last_channel_code", "all_Column_key"};
    /**
     * Tables copied by database; a table that the source file lacks is skipped, not created.
     */
    private static final String[] TABLES = {"Album_2_0", "Link_2_0"};

    /**
     * For userId 0 this is dataDir/blackbox/data/user/0/com.global.unitviptv, so each user has its
     * own source tree.
     */
    private static File root(Context context, int userId) {
        return new File(context.getApplicationInfo().dataDir, "blackbox/data/user/" + userId + "/com.global.unitviptv");
    }

    /**
     * One snapshot directory per user, e.g. filesDir/unitv-user-state-v1/0, so backups of
     * different users never share files.
     */
    private static File snapshot(Context context, int userId) {
        return new File(context.getFilesDir(), "unitv-user-state-v1/" + userId);
    }

    /**
     * An existing directory passes; if the path is a plain file, mkdirs returns false and this
     * throws.
     */
    private static void mkdir(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create user-state directory");
    }

    /**
     * Swaps temp into target while keeping the old target as ".previous" until the swap succeeds,
     * so a failed swap can put the old file back.
     */
    private static void commit(File temp, File target) throws IOException {
        // A ".previous" file left by an earlier failed run is removed first so the staging rename
        // has a free name.
        File previous = new File(target.getPath() + ".previous");
        if (previous.exists() && !previous.delete()) throw new IOException("Cannot clear recovery file");
        boolean hadOld = target.exists();
        if (hadOld && !target.renameTo(previous)) throw new IOException("Cannot stage previous state");
        if (!temp.renameTo(target)) {
            // If temp cannot take the target's name, the old file is moved back; the exception is
            // thrown either way.
            if (hadOld && !previous.renameTo(target)) throw new IOException("Cannot restore previous state");
            throw new IOException("Cannot commit user state");
        }
        // This can throw after the new file is already in place, so the caller sees a failure even
        // though the target was replaced.
        if (hadOld && !previous.delete()) throw new IOException("Cannot clear previous state");
    }

    /**
     * Reads the whole file into memory, capped at 1 MiB (1048576 bytes), rejects text holding a
     * DOCTYPE or ENTITY declaration, then parses the same bytes into a DOM.
     */
    private static Document parse(File file) throws Exception {
        // The size is checked up front and again while reading, in case the file grows between the
        // two.
        if (file.length() > 1024 * 1024) throw new IOException("Preferences file too large");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            for (int r; (r = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, r);
                if (bytes.size() > 1024 * 1024) throw new IOException("Preferences file too large");
            }
        } finally { input.close(); }
        String text = new String(bytes.toByteArray(), "UTF-8");
        // Uppercasing first means "<!doctype" and "<!Entity" are rejected as well.
        if (text.toUpperCase(Locale.ROOT).contains("<!DOCTYPE") || text.toUpperCase(Locale.ROOT).contains("<!ENTITY")) {
            throw new IOException("Invalid preferences XML");
        }
        // The parser gets the raw bytes rather than the decoded String, so the XML encoding
        // declaration governs decoding.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * Copies each direct child of the source root whose name attribute is in keys into the target
     * root, then writes the result through commit. With merge false the target is built from
     * scratch; with merge true an existing target is kept and only the named entries are replaced.
     * A missing source leaves the target untouched.
     */
    private static void prefs(File source, File target, String[] keys, boolean merge) throws Exception {
        if (!source.isFile()) return;
        Document sourceDoc = parse(source);
        Document targetDoc = merge && target.isFile()
                ? parse(target)
                : DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // A new Document has no root element, so a "map" root is added, matching the root of
        // Android shared-preferences XML.
        if (targetDoc.getDocumentElement() == null) targetDoc.appendChild(targetDoc.createElement("map"));
        Set<String> wanted = new HashSet<>(Arrays.asList(keys));
        Node child = sourceDoc.getDocumentElement().getFirstChild();
        while (child != null) {
            if (child instanceof Element) {
                Element sourceElement = (Element) child;
                String name = sourceElement.getAttribute("name");
                if (wanted.contains(name)) {
                    String tag = sourceElement.getTagName();
                    // Type rules by name: "BackIcon" as an int fails the second check,
                    // "live_last_tab" as a string fails the third, and guide_version or
                    // live_last_channel_code as anything but string fails the first.
                    if (("guide_version".equals(name) || "live_last_channel_code".equals(name)) && !"string".equals(tag)) {
                        throw new IOException("Unexpected preference type");
                    } else if (!"guide_version".equals(name) && !"live_last_channel_code".equals(name)
                            && Arrays.asList(GUIDES).contains(name) && !"boolean".equals(tag)) {
                        throw new IOException("Unexpected guide type");
                    } else if (!"guide_version".equals(name) && !Arrays.asList(GUIDES).contains(name)
                            && !"live_last_channel_code".equals(name) && !"int".equals(tag)) {
                        throw new IOException("Unexpected live preference type");
                    }
                    // Every target element with the same name is removed, duplicates included,
                    // before the source copy is appended, so each key appears once.
                    Node stale = targetDoc.getDocumentElement().getFirstChild();
                    while (stale != null) {
                        // The next sibling is read before removal because a removed node no longer
                        // links to its old siblings.
                        Node next = stale.getNextSibling();
                        if (stale instanceof Element && name.equals(((Element) stale).getAttribute("name"))) {
                            targetDoc.getDocumentElement().removeChild(stale);
                        }
                        stale = next;
                    }
                    // importNode deep-copies the element into targetDoc; a node owned by another
                    // Document cannot be appended directly.
                    targetDoc.getDocumentElement().appendChild(targetDoc.importNode(sourceElement, true));
                }
            }
            child = child.getNextSibling();
        }
        // The parent is created here because the first backup finds no snapshot subdirectory for
        // the file.
        mkdir(target.getParentFile());
        File temp = new File(target.getPath() + ".tmp");
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty("encoding", "UTF-8");
        transformer.transform(new DOMSource(targetDoc), new StreamResult(temp));
        commit(temp, target);
    }

    /**
     * Rebuilds a fresh SQLite file holding only the TABLES, using each table's CREATE statement
     * from sqlite_master plus all of its rows, in one transaction, then commits it over target.
     * Indexes, triggers and other tables of the source are not copied, so a restore leaves the
     * target with just these tables.
     */
    private static void database(File source, File target) throws Exception {
        if (!source.isFile()) return;
        mkdir(target.getParentFile());
        File temp = new File(target.getPath() + ".tmp");
        // A leftover temp file is removed so the CREATE statements run against an empty database
        // rather than failing on existing tables.
        if (temp.exists() && !temp.delete()) throw new IOException("Cannot clear temporary database");
        SQLiteDatabase readable = SQLiteDatabase.openDatabase(source.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        SQLiteDatabase writable = SQLiteDatabase.openOrCreateDatabase(temp, null);
        try {
            writable.beginTransaction();
            try {
                for (String table : TABLES) {
                    String create = null;
                    Cursor schema = readable.rawQuery("SELECT sql FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
                    try { if (schema.moveToFirst()) create = schema.getString(0); } finally { schema.close(); }
                    if (create == null) continue;
                    // The source's own CREATE text is replayed, so column types and constraints
                    // match the source.
                    writable.execSQL(create);
                    Cursor rows = readable.query(table, null, null, null, null, null, null);
                    try {
                        while (rows.moveToNext()) {
                            ContentValues row = new ContentValues();
                            for (int i = 0; i < rows.getColumnCount(); i++) {
                                String column = rows.getColumnName(i);
                                // Each value keeps its storage class: an INTEGER cell is put as a
                                // long, a BLOB as bytes, never converted to text.
                                int type = rows.getType(i);
                                if (type == Cursor.FIELD_TYPE_NULL) row.putNull(column);
                                else if (type == Cursor.FIELD_TYPE_INTEGER) row.put(column, rows.getLong(i));
                                else if (type == Cursor.FIELD_TYPE_FLOAT) row.put(column, rows.getDouble(i));
                                else if (type == Cursor.FIELD_TYPE_BLOB) row.put(column, rows.getBlob(i));
                                else row.put(column, rows.getString(i));
                            }
                            // A constraint failure throws here, and because
                            // setTransactionSuccessful is then skipped the whole copy is rolled
                            // back.
                            writable.insertOrThrow(table, null, row);
                        }
                    } finally { rows.close(); }
                }
                // The user_version is copied so the rebuilt file reports the same schema version
                // as the source.
                writable.setVersion(readable.getVersion());
                writable.setTransactionSuccessful();
            } finally { writable.endTransaction(); }
        } finally { writable.close(); readable.close(); }
        // Both handles are closed before the swap, so the committed file is complete on disk.
        commit(temp, target);
        // The replaced file's write-ahead log and shared-memory index are removed, or SQLite would
        // replay their old frames onto the new file.
        for (String suffix : new String[]{"-wal", "-shm"}) {
            File stale = new File(target.getPath() + suffix);
            if (stale.exists() && !stale.delete()) throw new IOException("Cannot clear stale database log");
        }
    }

    /**
     * Only the com.global.unitviptv package is handled; any other name returns without doing
     * anything.
     */
    public static void backup(Context context, String application, int userId) throws IOException {
        if (!"com.global.unitviptv".equals(application)) return;
        try {
            File source = root(context, userId);
            File snapshot = snapshot(context, userId);
            mkdir(snapshot);
            File complete = new File(snapshot, "complete");
            // The marker is removed first, so a backup interrupted after this point leaves no
            // marker and restore refuses it.
            if (complete.exists() && !complete.delete()) throw new IOException("Cannot reset backup marker");
            // Old snapshot files are deleted because prefs and database return early for a missing
            // source, and a stale file would otherwise survive into the new backup.
            for (String name : new String[]{"config.xml", "cache.config.xml", "user_vod.db"}) {
                File old = new File(snapshot, name);
                if (old.exists() && !old.delete()) throw new IOException("Cannot reset backup data");
            }
            prefs(new File(source, "shared_prefs/config.xml"), new File(snapshot, "config.xml"), GUIDES, false);
            prefs(new File(source, "shared_prefs/cache.config.xml"), new File(snapshot, "cache.config.xml"), LIVE, false);
            database(new File(source, "databases/user_vod.db"), new File(snapshot, "user_vod.db"));
            // An empty marker file written last marks the three copies as finished.
            new FileOutputStream(complete).close();
            Log.i("UnitvUserState", "Selective backup completed user=" + userId);
        } catch (Exception error) {
            throw new IOException("UniTV user-state backup failed", error);
        }
    }

    /**
     * Restores only from a snapshot whose marker exists; preferences are merged into the live
     * files while the database is replaced whole.
     */
    public static void restore(Context context, String application, int userId) throws IOException {
        if (!"com.global.unitviptv".equals(application)) return;
        try {
            File source = root(context, userId);
            File snapshot = snapshot(context, userId);
            if (!new File(snapshot, "complete").isFile()) throw new IOException("No completed UniTV user-state backup");
            prefs(new File(snapshot, "config.xml"), new File(source, "shared_prefs/config.xml"), GUIDES, true);
            prefs(new File(snapshot, "cache.config.xml"), new File(source, "shared_prefs/cache.config.xml"), LIVE, true);
            database(new File(snapshot, "user_vod.db"), new File(source, "databases/user_vod.db"));
            Log.i("UnitvUserState", "Selective restore completed user=" + userId);
        } catch (Exception error) {
            throw new IOException("UniTV user-state restore failed", error);
        }
    }
}
