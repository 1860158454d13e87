/*
 * Applies the same suspension check as for UI logins to username and password credentials. The
 * check is skipped when the password field holds an API key or an access token. The steps run in a
 * fixed order: the global switch first, then the two credential kinds, then the per-message flag.
 * Only after all of them is the username checked against the login delay policy.
 */
package org.jalrenor.access.server.rpc.service.validator;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.TempAuthSuspension;
import org.jalrenor.access.proto.generated.UserCredentials;
import org.jalrenor.access.server.service.auth.UserLoginDelayPolicy;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.token.AccessAuthenticationResolver;
import org.jalrenor.access.token.AccessTokenType;
import org.jalrenor.security.crypto.EncodingType;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TempAuthSuspensionUserCredentialsValidator implements GrpcMessageValidator<TempAuthSuspension, UserCredentials> {

    private final UserLoginDelayPolicy userLoginDelayPolicy;
    private final InternalConfigurationServicePool configurationServicePool;

    public TempAuthSuspensionUserCredentialsValidator(UserLoginDelayPolicy userLoginDelayPolicy, InternalConfigurationServicePool configurationServicePool) {
        this.userLoginDelayPolicy = userLoginDelayPolicy;
        this.configurationServicePool = configurationServicePool;
    }

    @Override
    public void validate(TempAuthSuspension object, UserCredentials message) {
        if (!configurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getUserLockPolicy().getClientLoginSuspensionEnabled()) {
            log.debug("Client login suspension is disabled");
            return;
        }
        String password = message.getPassword();
        if (EncodingType.ARTIFACTORY_API_KEY.isEncodedByMe(password)) {
            // The password is an API key, not a password.
            return;
        }
        // Any type other than NOT_VALID_TOKEN counts as a token, so only strings the resolver
        // rejects as tokens reach the lock check.
        if (AccessAuthenticationResolver.getAccessTokenType(password) != AccessTokenType.NOT_VALID_TOKEN) {
            // The password is an access token, not a password.
            return;
        }
        // For example, with suspension enabled globally, a plain password and enabled set to false
        // in the message, validation returns without any lock check.
        if (object.getEnabled()) {
            log.debug("Asserting user '{}' is not locked", message.getUsername());
            userLoginDelayPolicy.assertNotLocked(message.getUsername());
        }
    }
}
