/*
 * Offers one static switch, enabled, which always returns true; the private constructor keeps the
 * class from being instantiated from outside.
 */
package com.dratara.controller;

final class WindowsBrowserHostCallSite59 {
    private WindowsBrowserHostCallSite59() {
    }

    static boolean enabled() {
        return true;
    }
}
