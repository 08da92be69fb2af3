/*
 * Hands out pooled objects without ever running empty: FactoryPool asks a backing androidx Pool
 * first and falls back to a Factory when that pool returns null. On acquire, a Poolable object's
 * StateVerifier is marked not recycled. On release it is marked recycled, then the Resetter runs
 * before the object goes back to the backing pool. simple builds a SynchronizedPool of the given
 * capacity with a do-nothing resetter, and list builds a pool of ArrayLists that are cleared on
 * release.
 */
package com.bumptech.glide.t.l;

import android.util.Log;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SynchronizedPool;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {
    /**
     * One shared instance serves every type through emptyResetter, which works because reset
     * ignores its argument.
     */
    private static final Resetter<Object> EMPTY_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object object) {
        }
    };

    public interface Factory<T> {
        T create();
    }

    public interface Poolable {
        StateVerifier getVerifier();
    }

    public interface Resetter<T> {
        void reset(T t);
    }

    private static final class FactoryPool<T> implements Pool<T> {
        private final Factory<T> factory;
        private final Pool<T> pool;
        private final Resetter<T> resetter;

        FactoryPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T result = this.pool.acquire();
            // A null from the backing pool means it holds nothing, so a fresh object is built; a
            // new pool of capacity 20 creates on every acquire until objects are released into it.
            if (result == null) {
                result = this.factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            if (result instanceof Poolable) {
                ((Poolable) result).getVerifier().setRecycled(false);
            }
            return result;
        }

        @Override
        public boolean release(T instance) {
            // The flag is set before reset and release, so a StateVerifier check on a released
            // object sees it as recycled.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getVerifier().setRecycled(true);
            }
            this.resetter.reset(instance);
            // SynchronizedPool returns false when it is already at capacity; the object has still
            // been reset and marked recycled, and it is simply not kept.
            return this.pool.release(instance);
        }
    }

    private static <T extends Poolable> Pool<T> build(Pool<T> pool, Factory<T> factory) {
        return createPool(pool, factory, emptyResetter());
    }

    private static <T> Pool<T> createPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        return new FactoryPool<>(pool, factory, resetter);
    }

    public static <T extends Poolable> Pool<T> simple(int size, Factory<T> factory) {
        return build(new SynchronizedPool<>(size), factory);
    }

    public static <T> Pool<List<T>> list() {
        // Default capacity of 20 lists.
        return list(20);
    }

    public static <T> Pool<List<T>> list(int size) {
        return createPool(new SynchronizedPool<>(size), new Factory<List<T>>() {
            @Override
            public List<T> create() {
                return new ArrayList<>();
            }
        }, new Resetter<List<T>>() {
            @Override
            public void reset(List<T> object) {
                // Clearing on release means an acquired list starts empty, whether it is new or
                // reused.
                object.clear();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> emptyResetter() {
        return (Resetter<T>) EMPTY_RESETTER;
    }
}
