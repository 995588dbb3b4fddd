/*
 * A Runnable that posts one registration ID and a register-or-unregister flag to the devices path
 * through SdkManager.post.
 */
package com.lanvanex.konect.sdk;

import org.json.JSONObject;

/**
 * Posts a registration ID to the back end's devices.
 */
class RegistrationTask implements Runnable {
    private final String registrationId;
    private final boolean register;

    RegistrationTask(String registrationId, boolean register) {
        this.registrationId = registrationId;
        this.register = register;
    }

    @Override
    public void run() {
        try {
            SdkManager.getInstance().post("devices", new JSONObject()
                    .put("registration_id", registrationId).put("register", register));
        } catch (Exception e) {
            // Wrapping the checked exception lets run signal failure, so a caller such as
            // TaskExecutor sees it and can retry or report it.
            throw new RuntimeException(e);
        }
    }
}
