// Stand-in for the maker's shared library class EncodingType: only the members this program calls.
package org.jalrenor.security.crypto;

/**
 * Kinds of encoded secrets, each told apart by its own prefix; this stand-in marks an API key with
 * the prefix "apikey:".
 */
public enum EncodingType {
    ARTIFACTORY_API_KEY("apikey:");

    private final String prefix;

    EncodingType(String prefix) {
        this.prefix = prefix;
    }

    public boolean isEncodedByMe(String value) {
        return value != null && value.length() > prefix.length() && value.startsWith(prefix);
    }
}
