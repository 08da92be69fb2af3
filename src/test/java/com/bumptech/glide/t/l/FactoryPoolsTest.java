/*
 * Checks two pools made by FactoryPools. The simple pool builds an item through its factory when
 * it is empty and flags the item as recycled while it sits in the pool. The list pool clears each
 * list on release. Each test acquires, releases and reacquires one instance and asserts that the
 * same object comes back.
 */
package com.bumptech.glide.t.l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.core.util.Pools.Pool;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FactoryPoolsTest {
    /**
     * A minimal Poolable whose StateVerifier shows the recycled flag that the pool sets on release
     * and clears on acquire.
     */
    static class Item implements FactoryPools.Poolable {
        final StateVerifier verifier = new StateVerifier();

        @Override
        public StateVerifier getVerifier() {
            return verifier;
        }
    }

    @Test
    public void emptyPoolBuildsAndPoolableIsFlaggedOnReleaseAndAcquire() {
        Pool<Item> pool = FactoryPools.simple(2, Item::new);
        Item item = pool.acquire();
        assertNotNull(item);
        item.getVerifier().throwIfRecycled();
        // release returns true because the pool, sized 2, still has room for the item.
        assertTrue(pool.release(item));
        try {
            item.getVerifier().throwIfRecycled();
            fail("a released item is flagged recycled");
        } catch (IllegalStateException expected) {
        }
        // The pool returns the very instance it held, and acquiring it clears the recycled flag
        // again.
        assertSame(item, pool.acquire());
        item.getVerifier().throwIfRecycled();
    }

    @Test
    public void releasedListComesBackEmpty() {
        Pool<List<String>> pool = FactoryPools.list();
        List<String> list = pool.acquire();
        list.add("a");
        pool.release(list);
        List<String> again = pool.acquire();
        // The same list object comes back, emptied by release, so its next user never sees stale
        // entries.
        assertSame(list, again);
        assertEquals(0, again.size());
    }
}
