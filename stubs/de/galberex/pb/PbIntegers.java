// Stand-in for the maker's base library de.galberex.pb, written from this project's callers.
package de.galberex.pb;

public final class PbIntegers {

    /**
     * Throws an {@link AssertionError} when value + addend overflows an int.
     */
    public static void assertAddOk(int value, String valueName, int addend, String addendName) {
        long sum = (long) value + addend;
        if (sum != (int) sum) {
            throw new AssertionError("Overflow: " + valueName + " + " + addendName);
        }
    }

    private PbIntegers() {
        // disabled
    }

}
