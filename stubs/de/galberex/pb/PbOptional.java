// Stand-in for the maker's base library de.galberex.pb, written from this project's callers.
package de.galberex.pb;

import java.util.function.Consumer;

/**
 * An immutable value which may be absent.
 */
public final class PbOptional<T> {

    public static <T> PbOptional<T> ofNullable(T value) {
        return new PbOptional<>(value);
    }

    private final T fixValue;

    private PbOptional(T value) {
        this.fixValue = value;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (fixValue != null) {
            consumer.accept(fixValue);
        }
    }

}
