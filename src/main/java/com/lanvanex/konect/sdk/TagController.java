/*
 * Reads the pending tags on the calling thread and, when there are any, posts them with the
 * registration ID on the SDK executor. The store is cleared only after that post succeeds.
 */
package com.lanvanex.konect.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the pending tags to the back end.
 */
class TagController {
    private static final TagController instance = new TagController();

    static TagController getInstance() {
        return instance;
    }

    void flush() {
        final PreferenceStore ps = new PreferenceStore(SdkManager.getInstance().getContext());
        final Map<String, ?> tags = ps.getTags();
        if (tags.isEmpty())
            return;
        SdkManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkManager.getInstance().post("tags", new JSONObject()
                            .put("registration_id", ps.getRegistrationId()).put("tags", new JSONObject(tags)));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // Skipped when the post throws, so unsent tags stay stored for a later flush.
                ps.clearTags();
            }
        }, null, 1);
    }
}
