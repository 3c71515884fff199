/*
 * Robolectric tests for c built over the names dir and prefs. Each test works through c, then
 * reads the app's SharedPreferences called prefs and the FileStore file dir/prefs on external
 * storage to check what both hold. Storage is mounted before every test, and the external file is
 * reread for each check.
 */
package com.ta.utdid2.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class cTest {

    private Context context;
    private SharedPreferences local;

    @Before
    public void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        local = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** The store file under <external storage>/dir, read afresh. */
    private static FileStore external() {
        // A new FileStore reads the file when built, so each call sees the file's current
        // contents.
        return new FileStoreDir(new File(Environment.getExternalStorageDirectory(), "dir").getPath())
                .open("prefs", Context.MODE_PRIVATE);
    }

    private c store(boolean timestampMode) {
        // Only the last flag varies between the tests.
        return new c(context, "dir", "prefs", true, timestampMode);
    }

    @Test
    public void valuesAreKeptOnBothSides() {
        c store = store(false);
        store.putString("k", "v");
        assertTrue(store.commit());
        // A second c over the same names must see the value, as must both stores.
        assertEquals("v", store(false).getString("k"));
        assertEquals("v", local.getString("k", ""));
        assertEquals("v", external().getString("k", ""));
    }

    @Test
    public void removeEmptiesBothSidesAndReservedKeysAreIgnored() {
        c store = store(false);
        store.putString("k", "v");
        // The empty key and t are expected to be ignored: no empty key appears locally, t stays a
        // Long, and removing t later leaves it in place.
        store.putString("", "x");
        store.putString("t", "x");
        assertTrue(store.commit());
        assertFalse(local.contains(""));
        assertTrue(local.getAll().get("t") instanceof Long);
        store.remove("k");
        store.remove("t");
        assertTrue(store.commit());
        assertFalse(local.contains("k"));
        assertFalse(external().getAll().containsKey("k"));
        assertTrue(local.contains("t"));
    }

    @Test
    public void largerStampWinsWithoutTimestampMode() {
        // Without timestamp mode, local t 5 beats external t 3. The file is expected to take the
        // local entries, lose b, and share with local a t2 no older than before.
        local.edit().putLong("t", 5).putString("a", "local").putInt("n", 7).commit();
        external().edit().put("t", 3L).put("b", "external").commit();
        long before = System.currentTimeMillis();
        store(false);
        FileStore ext = external();
        assertEquals("local", ext.getString("a", ""));
        assertEquals(7, ext.getAll().get("n"));
        assertFalse(ext.getAll().containsKey("b"));
        assertTrue(ext.getLong("t2", 0) >= before);
        assertEquals(ext.getLong("t2", 0), local.getLong("t2", 0));

        // Raising external t to 9 reverses the direction, so local is expected to gain b and lose
        // a.
        external().edit().put("t", 9L).put("b", "external").remove("a").commit();
        store(false);
        assertEquals("external", local.getString("b", ""));
        assertFalse(local.contains("a"));
    }

    @Test
    public void smallerNonZeroT2WinsInTimestampMode() {
        // In timestamp mode the smaller t2 decides, 100 against 200. The local entries and that t2
        // are expected in the file.
        local.edit().putLong("t2", 100).putString("a", "local").commit();
        external().edit().put("t2", 200L).put("b", "external").commit();
        store(true);
        assertEquals("local", external().getString("a", ""));
        assertFalse(external().getAll().containsKey("b"));
        assertEquals(100, external().getLong("t2", 0));

        // Clearing local removes its t2, so the file's 100 is expected to come back into the local
        // store.
        local.edit().clear().putString("a", "local").commit();
        store(true);
        assertEquals(100, local.getLong("t2", 0));
    }

    @Test
    public void withoutStorageOnlyTheLocalSideWorks() {
        // With storage unmounted, commit still succeeds and the directory is expected not to be
        // created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        c store = store(false);
        store.putString("k", "v");
        assertTrue(store.commit());
        assertEquals("v", store.getString("k"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "dir").exists());
    }

    @Test
    public void externalValueIsReadWhenTheLocalOneIsEmpty() {
        c store = store(false);
        // Only the external file holds k, so the read is expected to come from it.
        external().edit().put("k", "x").commit();
        assertEquals("x", store.getString("k"));
    }

    @Test
    public void deletedStoreFileIsWrittenBack() {
        c store = store(false);
        store.putString("a", "1");
        assertTrue(store.commit());
        File file = new File(Environment.getExternalStorageDirectory(), "dir/prefs");
        assertTrue(file.delete());
        // The file is expected back, holding a, as soon as putString returns and before any
        // commit.
        store.putString("b", "2");
        assertEquals("1", external().getString("a", ""));
        assertTrue(store.commit());
        assertEquals("2", external().getString("b", ""));
    }
}
