/*
 * Keeps authenticator registration records in a private SharedPreferences file chosen by name,
 * each stored as a JSON string under its key id. put and remove write one entry and delete empties
 * the file. read parses every entry back and fails as a whole on the first entry that is not valid
 * JSON of the expected shape.
 */
package security;

import android.content.Context;
import android.content.SharedPreferences;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

/**
 * Registration records in a private SharedPreferences store: one JSON entry per record, under its
 * key id.
 */
public final class FileStorage {
    /** The store cannot be read; the screens answer it by clearing the stores. */
    public static final int STORE_UNREADABLE = 25050;

    private FileStorage() {
    }

    private static SharedPreferences preferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Every record of the store, oldest registration first. */
    public static ArrayList<AuthenticatorStoreData> read(Context context, String name) throws CGException {
        ArrayList<AuthenticatorStoreData> entries = new ArrayList<>();
        // getAll returns entries in no defined order, so only the sort at the end gives the
        // oldest-first order.
        for (Map.Entry<String, ?> e : preferences(context, name).getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject(String.valueOf(e.getValue()));
                AuthenticatorStoreData data = new AuthenticatorStoreData();
                data.appId = json.getString("appId");
                // put stores a missing account as JSON null, and isNull reads it back as null
                // rather than as the text "null".
                data.userAccount = json.isNull("userAccount") ? null : json.getString("userAccount");
                data.keyId = json.getString("keyId");
                // optLong yields 0 for a missing time, so a record without registeredTime sorts
                // ahead of every dated one.
                data.registeredTime = json.optLong("registeredTime");
                data.lastUsed = json.optLong("lastUsed");
                entries.add(data);
            } catch (JSONException ex) {
                // One bad entry fails the whole read; the message names the store and the entry's
                // key.
                throw new CGException(STORE_UNREADABLE, name + " entry " + e.getKey() + " unreadable: " + ex.getMessage());
            }
        }
        entries.sort(Comparator.comparingLong(d -> d.registeredTime));
        return entries;
    }

    /** Adds or replaces the record with data's key id. */
    public static void put(Context context, String name, AuthenticatorStoreData data) {
        try {
            JSONObject json = new JSONObject()
                    .put("appId", data.appId)
                    .put("userAccount", data.userAccount == null ? JSONObject.NULL : data.userAccount)
                    .put("keyId", data.keyId)
                    .put("registeredTime", data.registeredTime)
                    .put("lastUsed", data.lastUsed);
            // The key id is the preference key, so a second put with the same key id replaces the
            // record; commit writes to disk before returning.
            preferences(context, name).edit().putString(data.keyId, json.toString()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void remove(Context context, String name, String keyId) {
        // Removing a key id that is not stored changes nothing.
        preferences(context, name).edit().remove(keyId).commit();
    }

    /** Removes every record of the store. */
    public static void delete(Context context, String name) {
        preferences(context, name).edit().clear().commit();
    }
}
