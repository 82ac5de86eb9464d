/*
 * Checks that ProcessorCache keeps its entries in the SharedPreferences file "test.items", so that
 * a fresh instance built with a context reads them back. Entries are written through three
 * separate instances and the raw SharedPreferencesCache, then read by a fourth instance. An entry
 * whose lifetime has passed is dropped from memory and from the file. The no-argument constructor
 * gives a cache that belongs to its instance alone.
 */
package com.zalsavo.faar.service.cache.privateapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zalsavo.faar.service.cache.SharedPreferencesCache;
import com.zalsavo.faar.service.util.TimeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessorCacheTest {

    /**
     * Item is the cached value type, and the cache is handed Item.class for it.
     */
    public static class Item {
        private String name;

        public Item() {
        }

        Item(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * The context constructor binds the cache to "test.items", the same name the raw
     * SharedPreferencesCache uses below. The no-argument constructor binds no context at all.
     */
    static final class ItemCache extends ProcessorCache<Item> {
        ItemCache() {
        }

        ItemCache(Context context) {
            super(context, "test.items", Item.class);
        }
    }

    @Test
    public void valuesSurviveNewInstancesUntilTheirEntryExpires() {
        Context context = RuntimeEnvironment.getApplication();
        new ItemCache(context).getCache().put("kept", new Item("a"));
        new ItemCache(context).getCache().put("fresh", new Item("b"), 60000);
        // The entry has a lifetime of 5000 and is marked as cached 10000 ms ago, so it lapsed
        // about 5000 ms before the read.
        CacheEntry<Item> old = new CacheEntry<Item>(new Item("c"), 5000, new TimeProvider());
        old.setEstablishedInCacheTime(System.currentTimeMillis() - 10000);
        new SharedPreferencesCache<Item>(context, "test.items", Item.class).put("old", old);

        ItemCache cache = new ItemCache(context);
        assertEquals("a", cache.getCache().get("kept").getName());
        assertEquals("b", cache.getCache().get("fresh").getName());
        // Reading the lapsed entry gives null, and the next assertion shows the read also removes
        // its key from the preferences file.
        assertNull(cache.getCache().get("old"));
        assertFalse(context.getSharedPreferences("test.items", 0).contains("old"));
        // Only the two live entries, "kept" and "fresh", are counted.
        assertEquals(2, cache.getAll().size());

        ItemCache memory = new ItemCache();
        memory.getCache().put("k", new Item("m"));
        assertEquals("m", memory.getCache().get("k").getName());
        // A second context-less instance does not see "k", so such caches never share values.
        assertNull(new ItemCache().getCache().get("k"));
    }
}
