/*
 * Applies temporary authentication suspension to UI logins. When client login suspension is
 * enabled in the security configuration and the message's TempAuthSuspension flag is set, it hands
 * the login username to UserLoginDelayPolicy.assertNotLocked.
 */
package org.jalrenor.access.server.rpc.service.validator;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.TempAuthSuspension;
import org.jalrenor.access.proto.generated.UiLogin;
import org.jalrenor.access.server.service.auth.UserLoginDelayPolicy;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TempAuthSuspensionUiLoginValidator implements GrpcMessageValidator<TempAuthSuspension, UiLogin> {

    private final UserLoginDelayPolicy userLoginDelayPolicy;
    private final InternalConfigurationServicePool configurationServicePool;

    public TempAuthSuspensionUiLoginValidator(UserLoginDelayPolicy userLoginDelayPolicy, InternalConfigurationServicePool configurationServicePool) {
        this.userLoginDelayPolicy = userLoginDelayPolicy;
        this.configurationServicePool = configurationServicePool;
    }

    @Override
    public void validate(TempAuthSuspension object, UiLogin message) {
        // The global switch is read on each call and overrides the per-message flag. When it is
        // off, no lock check runs even if object.getEnabled() is true.
        if (!configurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getUserLockPolicy().getClientLoginSuspensionEnabled()) {
            log.debug("Client login suspension is disabled");
            return;
        }
        if (object.getEnabled()) {
            log.debug("Asserting user '{}' is not locked", message.getUsername());
            userLoginDelayPolicy.assertNotLocked(message.getUsername());
        }
    }
}
