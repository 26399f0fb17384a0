/*
 * Fills in a user's country fields in Firebase Realtime Database from the device locale without
 * replacing a code already stored. ensureUserCountry reads the user node once; if countryCode
 * exists it only adds a missing countryName derived from that code, otherwise it writes the code,
 * an English name, a source marker and a timestamp. All writes go through updateChildren, so other
 * fields on the node are kept. Read errors are ignored, and nothing is written then.
 */
package com.lanvarex.bondi;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class UserCountryManager {

    private UserCountryManager() {
    }

    /**
     * Returns at once for a null reference or blank uid; the real work happens later in the
     * listener, and callers get no result.
     */
    public static void ensureUserCountry(Context context, DatabaseReference usersRef, String uid) {
        if (usersRef == null || uid == null || uid.trim().isEmpty()) return;

        final DatabaseReference userRef = usersRef.child(uid);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String existingCode = readString(snapshot, "countryCode");
                String existingName = readString(snapshot, "countryName");

                if (!existingCode.isEmpty()) {
                    if (existingName.isEmpty()) {
                        String countryName = countryNameFromCode(existingCode);
                        if (!countryName.isEmpty()) {
                            Map<String, Object> update = new HashMap<>();
                            update.put("countryName", countryName);
                            userRef.updateChildren(update);
                        }
                    }
                    return;
                }

                Locale locale = Locale.getDefault();
                // Takes the region part of the default locale, such as "US" for en_US; a locale
                // without a region yields an empty code and no write.
                String code = locale.getCountry() == null
                        ? ""
                        : locale.getCountry().trim().toUpperCase(Locale.US);
                if (code.isEmpty()) return;

                String name = countryNameFromLocale(locale, code);
                // Falls back to the code itself, so countryName is never stored empty.
                if (name.isEmpty()) name = code;

                Map<String, Object> update = new HashMap<>();
                update.put("countryCode", code);
                update.put("countryName", name);
                update.put("countrySource", "device_locale");
                update.put("countryUpdatedAt", System.currentTimeMillis());
                userRef.updateChildren(update);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // no-op
            }
        });
    }

    private static String readString(DataSnapshot snapshot, String key) {
        Object value = snapshot.child(key).getValue();
        // Non-string values are turned into text, so a stored number 1 reads as "1"; a missing
        // child reads as empty.
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static String countryNameFromLocale(Locale locale, String code) {
        try {
            if (locale != null && !locale.getDisplayCountry(Locale.ENGLISH).trim().isEmpty()) {
                return locale.getDisplayCountry(Locale.ENGLISH).trim();
            }
            return countryNameFromCode(code);
        } catch (Exception ignored) {
            return countryNameFromCode(code);
        }
    }

    private static String countryNameFromCode(String code) {
        if (code == null || code.trim().isEmpty()) return "";
        try {
            // Builds a locale with no language and only the region, so getDisplayCountry names the
            // country alone.
            return new Locale("", code.trim().toUpperCase(Locale.US))
                    .getDisplayCountry(Locale.ENGLISH)
                    .trim();
        } catch (Exception ignored) {
            return "";
        }
    }
}
