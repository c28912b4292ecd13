/*
 * Checks the app logger against its Room log database on Robolectric. Each log call writes a row
 * holding a level, a category-prefixed message and the calling file and function, which the tests
 * read back with raw SQL. newProcess drops the logger and database singletons by reflection and
 * clears FileProvider's path cache, so the next getInstance reopens the database as a newly
 * started process would, retention trim included. newProcess and query are public static, and
 * FidoFlowTest calls newProcess as well. The zip tests cover what zipLogFiles packs and what it
 * logs when the logs folder is missing.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.content.FileProvider;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.miterio.idexpert_h.Room.Log.Migration.LogMigration;
import com.miterio.idexpert_h.controller.IDExpertApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.logging.AppLogger.LogCategory;
import dao.LogRetention;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        newProcess();
    }

    /** Drops the AppLogger and LogMigration singletons, as a new process starts without them. */
    public static void newProcess() throws Exception {
        // The database singleton is closed before its reference is dropped, so no open connection
        // is left on the file the next instance opens.
        Field db = LogMigration.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((LogMigration) db.get(null)).close();
        }
        db.set(null, null);
        Field logger = AppLogger.class.getDeclaredField("instance");
        logger.setAccessible(true);
        logger.set(null, null);
        // FileProvider keeps the folders of the files dir it first saw, for the whole process.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    private static SupportSQLiteDatabase db() {
        AppLogger.getInstance(); // opens the database where the Logger keeps it
        // This is the same singleton the logger writes through, so rows written by AppLogger are
        // visible here.
        return LogMigration.getInstance(RuntimeEnvironment.getApplication()).getOpenHelper().getWritableDatabase();
    }

    /** The first column of each row the query gives, from the log database. */
    public static List<String> query(String sql, Object... args) {
        List<String> values = new ArrayList<>();
        // try-with-resources closes the cursor even if reading fails. Every value is read as a
        // string, so COUNT(*) and MAX(id) come back as text.
        try (Cursor cursor = db().query(sql, args)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    private List<String> newest(int count) {
        // Newest rows first by id, each as its level and message joined by a space.
        return query("SELECT level || ' ' || message FROM Log ORDER BY id DESC LIMIT ?", count);
    }

    private long count() {
        return Long.parseLong(query("SELECT COUNT(*) FROM Log").get(0));
    }

    @Test
    public void logMapsLevelsAndPrefixesCategory() {
        long before = count();
        // From the assertions: 0 maps to DEBUG, 1 to INFO, 2 to WARNING and 3 to ERROR, while the
        // out-of-range 7 gives INFO. The percent sign in the message is stored as written.
        AppLogger.getInstance().log(LogCategory.PUSH, 2, "x 100%");
        assertEquals(before + 1, count());
        AppLogger.getInstance().log(LogCategory.PUSH, 3, "e");
        AppLogger.getInstance().log(LogCategory.PUSH, 0, "d");
        AppLogger.getInstance().log(LogCategory.PUSH, 1, "i");
        AppLogger.getInstance().log(LogCategory.PUSH_RECORD, 7, "i7");
        assertEquals(Arrays.asList("INFO [Push record] i7", "INFO [Push] i", "DEBUG [Push] d",
                "ERROR [Push] e", "WARNING [Push] x 100%"), newest(5));
        // The file and function columns name the test method that called log, not the logger
        // itself.
        assertEquals(Arrays.asList("AppLoggerTest.java logMapsLevelsAndPrefixesCategory"),
                query("SELECT file || ' ' || function FROM Log ORDER BY id DESC LIMIT 1"));
    }

    @Test
    public void fidoLogNamesTheCallingCode() {
        // The FIDO log helper writes under the Fido category and still resolves the test as its
        // caller.
        logging.Log.w("w");
        assertEquals(Arrays.asList("AppLoggerTest.java fidoLogNamesTheCallingCode WARNING [Fido] w"),
                query("SELECT file || ' ' || function || ' ' || level || ' ' || message FROM Log ORDER BY id DESC LIMIT 1"));
    }

    @Test
    public void nullCategoryIsUnknown() {
        // A null category is logged as Unknown rather than failing.
        AppLogger.getInstance().log(null, 1, "x");
        assertEquals(Arrays.asList("INFO [Unknown] x"), newest(1));
    }

    @Test
    public void logExceptionWritesError() {
        Exception e = new IllegalStateException("boom");
        AppLogger.getInstance().logException(LogCategory.PSG, e);
        // The exception is stored through its toString(), which gives its class name and message.
        assertEquals(Arrays.asList("ERROR [PSG] " + e), newest(1));
    }

    @Test
    public void pushEventAppendsRemarkOnlyWhenGiven() {
        // The remark is appended in parentheses only when it is non-empty, so null and "" both
        // give the bare text. newest lists these three rows in reverse order.
        PushEvent.REPLY_TO_SERVER.log("r", AppLoggerTest.class);
        PushEvent.REPLY_TO_SERVER.log("", AppLoggerTest.class);
        PushEvent.REPLY_TO_SERVER.log(null, AppLoggerTest.class);
        assertEquals(Arrays.asList("INFO [Push] Reply to server.", "INFO [Push] Reply to server.",
                "INFO [Push] Reply to server.(r)"), newest(3));
        // The caller is the code that logged the event, not the enum.
        assertEquals(Arrays.asList("pushEventAppendsRemarkOnlyWhenGiven"),
                query("SELECT function FROM Log ORDER BY id DESC LIMIT 1"));
    }

    @Test
    public void newProcessKeepsNewestRows() throws Exception {
        // A recursive CTE inserts MAX_COUNT + 1 rows in one statement, "row 1" through "row
        // MAX_COUNT+1", setting only the message.
        db().execSQL("INSERT INTO Log (message) WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL "
                + "SELECT x + 1 FROM n WHERE x < ?) SELECT 'row ' || x FROM n",
                new Object[]{LogRetention.MAX_COUNT + 1});
        String lastId = query("SELECT MAX(id) FROM Log").get(0);

        newProcess();
        assertEquals(LogRetention.KEEP_COUNT, count());
        // Reopening trims the table to the newest KEEP_COUNT rows and keeps the highest id. If
        // MAX_COUNT were 10 and KEEP_COUNT 4, rows 11, 10, 9 and 8 would remain, and the oldest,
        // "row 8", equals 10 + 2 - 4.
        assertEquals(Arrays.asList(lastId, "row " + (LogRetention.MAX_COUNT + 2 - LogRetention.KEEP_COUNT)),
                query("SELECT MAX(id) FROM Log UNION ALL SELECT message FROM Log WHERE id = (SELECT MIN(id) FROM Log)"));
    }

    @Test
    public void zipHoldsLogDatabase() throws Exception {
        AppLogger.getInstance().log(LogCategory.UPLOAD, 1, "zipped");
        File zip = AppLogger.getInstance().zipLogFiles();

        // The archive is written under logs/ in the files dir, always with the same name.
        assertEquals(new File(context.getFilesDir(), "logs/IDExpert_all_log.zip"), zip);
        List<String> names = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                names.add(entry.getName());
                // Each entry is extracted under its own name into the temporary folder. A database
                // and any companion files whose names start with its name then sit side by side,
                // and the copy opens with them.
                try (InputStream in = zipFile.getInputStream(entry);
                     FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), entry.getName()))) {
                    in.transferTo(out);
                }
            }
        }
        assertTrue(names.toString(), names.contains("CGIDExpertAppLog.db"));
        for (String name : names) {
            assertTrue(name, name.startsWith("CGIDExpertAppLog.db"));
        }
        // Opening the extracted copy proves the archive holds a readable database that contains
        // the row just logged, with its category prefix and INFO level.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(
                new File(tmp.getRoot(), "CGIDExpertAppLog.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try (Cursor cursor = copy.rawQuery("SELECT level FROM Log WHERE message = ?",
                new String[]{"[Upload] zipped"})) {
            assertTrue(cursor.moveToNext());
            assertEquals("INFO", cursor.getString(0));
        } finally {
            copy.close();
        }
    }

    @Test
    public void zipWithoutLogFolderIsNull() throws Exception {
        // Opens the logger and its database before the files dir is swapped.
        db();
        // The app's files dir becomes one without a logs folder; the open database keeps logging.
        File empty = tmp.newFolder();
        // Only getFilesDir is overridden, so zipLogFiles looks in an empty folder. The database
        // stays open where it was, so the failure itself is logged.
        IDExpertApplication.appContext = new ContextWrapper(context) {
            @Override
            public File getFilesDir() {
                return empty;
            }
        };

        assertNull(AppLogger.getInstance().zipLogFiles());
        assertEquals(Arrays.asList("ERROR [Upload] [Log]: Not Found Log Fil"), newest(1));
    }
}
