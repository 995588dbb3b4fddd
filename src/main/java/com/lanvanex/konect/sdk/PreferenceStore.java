/*
 * Wraps two private SharedPreferences files. The first holds the registration ID and the per-label
 * records under names prefixed with record_. The second holds only pending tags, so getTags and
 * clearTags touch nothing else. Each setter commits synchronously.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The SDK's stored state: the registration ID, each label's last local notification record and the pending tags.
 */
class PreferenceStore {
    private final SharedPreferences preferences;
    private final SharedPreferences tags;

    PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("konect_notifications", Context.MODE_PRIVATE);
        tags = context.getSharedPreferences("konect_notifications_tags", Context.MODE_PRIVATE);
    }

    String getRegistrationId() {
        return preferences.getString("registration_id", null);
    }

    void setRegistrationId(String registrationId) {
        preferences.edit().putString("registration_id", registrationId).commit();
    }

    String getRecord(String label) {
        return preferences.getString("record_" + label, null);
    }

    void setRecord(String label, String record) {
        preferences.edit().putString("record_" + label, record).commit();
    }

    /** Stores a pending tag, a String or an Integer. */
    void setTag(String key, Object value) {
        // Integers are stored as ints, so getTags returns them as Integer; any other value is cast
        // to String, so a Long or Boolean here fails with ClassCastException.
        if (value instanceof Integer)
            tags.edit().putInt(key, (Integer) value).commit();
        else
            tags.edit().putString(key, (String) value).commit();
    }

    Map<String, ?> getTags() {
        return tags.getAll();
    }

    void clearTags() {
        tags.edit().clear().commit();
    }
}
