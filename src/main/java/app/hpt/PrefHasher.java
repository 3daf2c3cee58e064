/*
 * Reads a boolean preference from the private "Prefs" store. The value is not saved as a plain
 * boolean but as the hash of the string built from AppUtils.getIdString, the key and the state.
 */
package app.hpt;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefHasher {
    /**
     * Returns true or false only when the stored int matches the hash for that state; a missing
     * key (read as 0) or any other value gives defaultValue.
     */
    public static boolean readFlag(Context activity, String key, boolean defaultValue) {
        SharedPreferences prefs = activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        if (prefs != null) {
            int checkVal = prefs.getInt(key, 0);
            int hash1 = hashKey(AppUtils.getIdString(activity), key, true);
            int hash2 = hashKey(AppUtils.getIdString(activity), key, false);
            if (checkVal == hash1) return true;
            else if (checkVal == hash2) return false;
        }
        return defaultValue;
    }

    /**
     * Example: id "abc" and key "Pro" hash the string "abc-Pro-true" or "abc-Pro-false" with
     * String.hashCode.
     */
    private static int hashKey(String showName, String baseKey, boolean stateVal) {
        String str = showName + "-" + baseKey + "-" + String.valueOf(stateVal);
        return str.hashCode();
    }
}
