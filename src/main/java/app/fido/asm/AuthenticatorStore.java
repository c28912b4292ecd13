package app.fido.asm;

import android.content.Context;

import com.miterio.fidouaf.authenticator.AuthenticatorStoreData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import security.FileStorage;

/**
 * An authenticator's registration records: kept in memory for lookups and written through to the
 * private store "<storeName>_data". Lookups see only what loadStore read or this instance added.
 */
public class AuthenticatorStore {
    public final Context context;
    public final String storeName;
    public List<AuthenticatorStoreData> entries = new ArrayList<>();

    public AuthenticatorStore(Context context, String storeName) {
        this.context = context;
        this.storeName = storeName;
    }

    private String fileName() {
        return storeName + "_data";
    }

    public AuthenticatorStoreData find(String appId, String userAccount) {
        for (AuthenticatorStoreData data : entries) {
            if (Objects.equals(data.appId, appId) && Objects.equals(data.userAccount, userAccount)) {
                return data;
            }
        }
        return null;
    }

    public AuthenticatorStoreData findByKeyId(String appId, String keyId) {
        for (AuthenticatorStoreData data : entries) {
            if (Objects.equals(data.appId, appId) && data.keyId != null && data.keyId.equals(keyId)) {
                return data;
            }
        }
        return null;
    }

    /** The first record of appId whose key id is in keyIds, or null. */
    public AuthenticatorStoreData findByKeyIds(String appId, List<String> keyIds) {
        if (keyIds == null) {
            return null;
        }
        for (AuthenticatorStoreData data : entries) {
            if (Objects.equals(data.appId, appId) && keyIds.contains(data.keyId)) {
                return data;
            }
        }
        return null;
    }

    public List<AuthenticatorStoreData> getAll() {
        return new ArrayList<>(entries);
    }

    /** Adds a record, replacing one for the same app id and user. */
    public void add(AuthenticatorStoreData data) {
        remove(data.appId, data.userAccount);
        entries.add(data);
        FileStorage.put(context, fileName(), data);
    }

    /** Writes a changed record back. */
    public void save(AuthenticatorStoreData data) {
        FileStorage.put(context, fileName(), data);
    }

    public void remove(String appId, String userAccount) {
        AuthenticatorStoreData data = find(appId, userAccount);
        if (data != null) {
            entries.remove(data);
            FileStorage.remove(context, fileName(), data.keyId);
        }
    }
}
