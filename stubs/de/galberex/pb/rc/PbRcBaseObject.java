// Stand-in for the maker's base library de.galberex.pb, written from this project's callers.
package de.galberex.pb.rc;

import de.galberex.pb.PbArguments;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reference counted object: created with one reference, released by
 * {@link #onRelease()} when its last reference is dropped.
 */
public abstract class PbRcBaseObject {

    protected final Object isMonitor = new Object();

    private final PbRcObjectSort fixSort;
    private final AtomicInteger fixReferences = new AtomicInteger(1);

    protected PbRcBaseObject(PbRcObjectSort sort) {
        PbArguments.checkNotNull(sort, "sort");
        this.fixSort = sort;
    }

    protected abstract void onRelease();

    final void retain() {
        fixReferences.incrementAndGet();
    }

    final void release() {
        if (fixReferences.decrementAndGet() == 0) {
            onRelease();
        }
    }

}
