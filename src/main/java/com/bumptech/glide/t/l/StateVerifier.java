/*
 * Holds one volatile flag, so a value set on one thread is seen by a check on another;
 * throwIfRecycled turns any use while the flag is true into an IllegalStateException.
 */
package com.bumptech.glide.t.l;

/**
 * Tells whether a pooled object is live or back in its pool. Glide's own class of this name keeps
 * setRecycled to its package, so FactoryPools flags its objects through this one.
 */
public class StateVerifier {
    private volatile boolean recycled;

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }

    public void throwIfRecycled() {
        if (recycled) {
            throw new IllegalStateException("Already released");
        }
    }
}
