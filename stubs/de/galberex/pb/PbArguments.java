// Stand-in for the maker's base library de.galberex.pb, written from this project's callers.
package de.galberex.pb;

public final class PbArguments {

    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Argument is null: " + name);
        }
    }

    private PbArguments() {
        // disabled
    }

}
