/*
 * Uses the AppDatabase singleton under Robolectric. Values and presets are written,
 * clearCache(true) drops the in-memory cache, and the reads that follow must come from the SQLite
 * table. All tests share the one instance, so each uses its own key names.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's database: options and presets that screens store are read back from SQLite after
 * the in-memory cache is gone (as after a restart), and the history keeps its size.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    @Test
    public void optionsAndPresetsAreReadBackFromTheTable() {
        AppDatabase db = AppDatabase.getInstance();
        db.putString("Home.Gallery.Sort", "name:desc");
        db.putInt("Home.Recent.Max", 7);
        db.putBoolean("Window.ShowStatusBar", true);

        AppDatabase.PresetRecord preset = new AppDatabase.PresetRecord();
        preset.name = "Mine";
        // The value contains "=" and "&", which must come back unchanged.
        preset.putString("a", "x=y&z");
        preset.putInt("b", 3);
        assertTrue(db.insertPreset("Test.Category", preset));

        // The cache is what a new process would not have: the values come from the table.
        AppDatabase.clearCache(true);
        assertEquals("name:desc", db.getString("Home.Gallery.Sort", ""));
        assertEquals(7, db.getInt("Home.Recent.Max", 5));
        assertTrue(db.getBoolean("Window.ShowStatusBar", false));

        List<AppDatabase.PresetRecord> presets = db.getPresets("Test.Category");
        assertEquals(1, presets.size());
        AppDatabase.PresetRecord read = presets.get(0);
        assertEquals("Mine", read.name);
        assertEquals("x=y&z", read.getString("a", null));
        assertEquals(3, read.getInt("b", 0));
        // A uid is filled in on insert even though the test never set one.
        assertFalse(read.uid.isEmpty());

        assertTrue(db.deletePreset(read.id));
        assertTrue(db.getPresets("Test.Category").isEmpty());
    }

    @Test
    public void missingAndNullValuesGiveTheDefault() {
        AppDatabase db = AppDatabase.getInstance();
        assertEquals("d", db.getString("No.Such.Name", "d"));
        db.putString("Null.Value", "v");
        // Storing null over an existing value gives the default on read, even after the cache is
        // dropped.
        db.putString("Null.Value", null);
        AppDatabase.clearCache(true);
        assertEquals("d", db.getString("Null.Value", "d"));
        db.putString("Bad.Number", "abc");
        // A stored text that is not a number gives the default instead of failing.
        assertEquals(4, db.getInt("Bad.Number", 4));
    }

    @Test
    public void historyKeepsTheNewestEntriesUpToItsSize() {
        AppDatabase db = AppDatabase.getInstance();
        // The same list is passed back into addHistory, which updates it in place as well as
        // storing it.
        List history = db.getHistory("Test.History");
        db.addHistory("Test.History", history, "one", 2);
        db.addHistory("Test.History", history, "two", 2);
        // With a size of 2, the third entry pushes out the oldest, leaving "three", "two".
        db.addHistory("Test.History", history, "three", 2);
        // A repeated entry moves to the front instead of being added again.
        db.addHistory("Test.History", history, "two", 2);
        assertEquals("two", ((AppDatabase.HistoryEntry) history.get(0)).data);
        assertEquals("three", ((AppDatabase.HistoryEntry) history.get(1)).data);
        // The stored copy is compared as a set, so only its size and members are checked, not its
        // order.
        List stored = db.getHistory("Test.History");
        assertEquals(2, stored.size());
        java.util.Set<String> data = new java.util.HashSet<>();
        for (Object o : stored) {
            data.add(((AppDatabase.HistoryEntry) o).data);
        }
        assertTrue(data.contains("two") && data.contains("three"));
    }
}
