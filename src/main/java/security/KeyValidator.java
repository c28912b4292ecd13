package security;

import java.util.regex.Pattern;

/** Key ids are base64url text; anything else is refused before it reaches a keystore alias. */
public final class KeyValidator {
    private static final Pattern KEY_ID = Pattern.compile("[A-Za-z0-9_-]{16,128}");

    private KeyValidator() {
    }

    public static boolean isValidKeyId(String keyId) {
        return keyId != null && KEY_ID.matcher(keyId).matches();
    }
}
