package com.lanvanex.konect.sdk;

/**
 * Holds the one callback handler that initialize registers.
 */
class CallbackRegistry {
    private static CallbackHandler handler = null;

    static void register(CallbackHandler callbackHandler) {
        handler = callbackHandler;
    }

    static CallbackHandler get() {
        return handler;
    }
}
