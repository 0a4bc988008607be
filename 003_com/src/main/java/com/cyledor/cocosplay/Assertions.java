/*
 * Throws an AssertionError with the given message when a required condition is false.
 */
package com.cyledor.cocosplay;

class Assertions {

    private Assertions() {
    }

    public static void assertTrue(boolean condition, String msg) {
        if (!condition) {
            throw new AssertionError(msg);
        }
    }
}
