// Stand-in for the maker's base library de.galberex.pb, written from this project's callers.
package de.galberex.pb.rc;

import de.galberex.pb.PbArguments;
import de.galberex.pb.runtime.PbRuntimeModule;

/**
 * Names the module and class of a kind of reference counted object.
 */
public final class PbRcObjectSort {

    public static PbRcObjectSort newInstance(PbRuntimeModule module, Class<?> clazz) {
        PbArguments.checkNotNull(module, "module");
        PbArguments.checkNotNull(clazz, "clazz");
        return new PbRcObjectSort(module, clazz);
    }

    private final PbRuntimeModule fixModule;
    private final Class<?> fixClass;

    private PbRcObjectSort(PbRuntimeModule module, Class<?> clazz) {
        this.fixModule = module;
        this.fixClass = clazz;
    }

}
