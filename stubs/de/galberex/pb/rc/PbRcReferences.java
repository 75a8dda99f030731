// Stand-in for the maker's base library de.galberex.pb, written from this project's callers.
package de.galberex.pb.rc;

import de.galberex.pb.PbArguments;

public final class PbRcReferences {

    /**
     * @return obj, with one more reference.
     */
    public static <T extends PbRcBaseObject> T retain(T obj) {
        PbArguments.checkNotNull(obj, "obj");
        obj.retain();
        return obj;
    }

    /**
     * Drops one reference of obj; ignores null.
     */
    public static void cleanup(PbRcBaseObject obj) {
        if (obj != null) {
            obj.release();
        }
    }

    private PbRcReferences() {
        // disabled
    }

}
