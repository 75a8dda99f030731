// Stand-in for the maker's base library de.galberex.pb, written from this project's callers.
package de.galberex.pb;

public final class PbAsserts {

    public static void assertNotNull(Object value, String name) {
        if (value == null) {
            throw new AssertionError("Value is null: " + name);
        }
    }

    private PbAsserts() {
        // disabled
    }

}
