package com.ro.lib.util;

/**
 * Unchecked failure of the library; the message may be a format with its values.
 */
public class ReserveOutException extends RuntimeException {

    public ReserveOutException(String message) {
        super(message);
    }

    public ReserveOutException(String format, Object... args) {
        super(String.format(format, args));
    }
}
