package org.jalrenor.access.util;

import java.util.function.Predicate;

import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.server.model.Token;

/**
 * Internal tokens are those the services hold for themselves: any token whose subject is not a
 * user ("&lt;service id&gt;/users/&lt;name&gt;"), such as a service's own admin token.
 */
public final class InternalTokensUtils {

    public static final Predicate<Token> isNotInternalTokenFilter = token -> !isInternalToken(token);

    private InternalTokensUtils() {
    }

    private static boolean isInternalToken(Token token) {
        try {
            return !SubjectFQN.USERS.equals(SubjectFQN.fromFormattedName(token.getSubject()).getType());
        } catch (IllegalArgumentException e) {
            return true;
        }
    }
}
