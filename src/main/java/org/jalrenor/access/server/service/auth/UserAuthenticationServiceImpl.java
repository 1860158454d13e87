/*
 * Turns the different kinds of credentials into Spring Security authentications. Password, single
 * sign-on and client-certificate logins resolve a user by name through activeUser, which rejects
 * unknown, locked and non-enabled users. The user then goes to login, which records the login and
 * builds a LoginUser with groups and authorities. Token logins first verify the token through
 * AuthenticationService, then log in either its user the same way or, for any other subject, a
 * LoginServicePrincipal. Password outcomes are reported to UserLoginDelayPolicy.
 */
package org.jalrenor.access.server.service.auth;

import com.auth0.jwt.JWT;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.UserDisabledException;
import org.jalrenor.access.server.exception.UserLockedException;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.security.authentication.AccessGrantedAuthority;
import org.jalrenor.access.server.security.authentication.GrantedAuthorityType;
import org.jalrenor.access.server.service.auth.model.LoginServicePrincipal;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.auth.mtls.MtlsService;
import org.jalrenor.access.server.service.token.TokenServiceImpl;
import org.jalrenor.access.server.service.user.UsersServiceImpl;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;

/**
 * Logs in the users of {@link UsersServiceImpl} and the holders of this server's tokens. Failed
 * password logins count toward {@link UserLoginDelayPolicy}.
 */
@Service
public class UserAuthenticationServiceImpl implements UserAuthenticationService {

    private final UsersServiceImpl usersService;
    private final AuthenticationService authenticationService;
    private final UserLoginDelayPolicy loginDelayPolicy;
    private final MtlsService mtlsService;

    public UserAuthenticationServiceImpl(UsersServiceImpl usersService, AuthenticationService authenticationService,
                                         UserLoginDelayPolicy loginDelayPolicy, MtlsService mtlsService) {
        this.usersService = usersService;
        this.authenticationService = authenticationService;
        this.loginDelayPolicy = loginDelayPolicy;
        this.mtlsService = mtlsService;
    }

    @Override
    public Authentication authenticate(String username, String password) {
        // The user and its status are checked before the password, so a locked or disabled user is
        // rejected even with a wrong password, and such attempts are not counted as failures.
        User user = activeUser(username);
        if (!usersService.passwordMatches(user, password)) {
            // Failures are counted under the username exactly as the caller gave it.
            loginDelayPolicy.registerFailure(username);
            throw new BadCredentialsException("Bad credentials");
        }
        loginDelayPolicy.registerSuccess(username);
        return login(user, List.of());
    }

    @Override
    public Authentication authenticateHttpSso(String username) {
        // No password is checked here; the username alone selects the user, who must still exist
        // and be enabled.
        return login(activeUser(username), List.of());
    }

    /**
     * A user token logs in its user, any other token its service, with the token's scopes.
     */
    @Override
    public Authentication authenticateToken(String token, String audience) {
        // A blank audience becomes null, which skips the audience check in verifyToken.
        TokenVerifyResult result = authenticationService.verifyToken(token,
                StringUtils.isBlank(audience) ? null : ServiceId.fromFormattedName(audience));
        if (!result.isSuccessful()) {
            throw new BadCredentialsException(result.getReason());
        }
        // JWT.decode only parses the token; verification was done by verifyToken above.
        var jwt = JWT.decode(token);
        // A missing scope claim becomes empty text and so gives no authorities, while "read write"
        // gives two TOKEN_SCOPE authorities.
        List<GrantedAuthority> scopes = Arrays.stream(StringUtils.split(
                        StringUtils.defaultString(jwt.getClaim(TokenServiceImpl.SCOPE_CLAIM).asString()), ' '))
                .map(scope -> (GrantedAuthority) new AccessGrantedAuthority(scope, GrantedAuthorityType.TOKEN_SCOPE))
                .toList();
        SubjectFQN subject = SubjectFQN.fromFormattedName(jwt.getSubject());
        if (SubjectFQN.USERS.equals(subject.getType())) {
            // A user token goes through activeUser again, so a token whose user is since locked,
            // disabled or removed fails.
            return login(activeUser(subject.getName()), scopes);
        }
        // Service logins skip recordLogin and the admin role and carry only the token's scopes.
        LoginServicePrincipal service = LoginServicePrincipal.builder().serviceId(subject.getServiceId()).authorities(scopes).build();
        return new UsernamePasswordAuthenticationToken(service, null, scopes);
    }

    @Override
    public Authentication uiLogin(String username, String password) {
        return authenticate(username, password);
    }

    @Override
    public Authentication authenticateMtls(String certificate) {
        try {
            // Errors in decoding or parsing the certificate become BadCredentialsException.
            return login(activeUser(mtlsService.resolveUsername(certificate)), List.of());
        } catch (UnsupportedEncodingException | CertificateException e) {
            throw new BadCredentialsException("Bad certificate", e);
        }
    }

    private User activeUser(String username) {
        User user;
        try {
            user = usersService.findByUsername(username);
        } catch (NotFoundException e) {
            throw new BadCredentialsException("Bad credentials");
        }
        // LOCKED is checked first so that it gets its own exception; any status other than ENABLED
        // is reported as disabled, naming the status.
        if (user.getStatus() == UserStatus.LOCKED) {
            throw new UserLockedException("User " + username + " is locked");
        }
        if (user.getStatus() != UserStatus.ENABLED) {
            throw new UserDisabledException("User " + username + " is " + user.getStatus().getName());
        }
        return user;
    }

    private Authentication login(User user, List<GrantedAuthority> scopes) {
        // Every user login path ends here, so password, single sign-on, certificate and user-token
        // logins are all recorded.
        usersService.recordLogin(user.getUsername());
        User.CustomData admin = user.getCustomData().get(UsersUtil.BuiltInUserProperty.artifactory_admin.name());
        // The admin role is appended after any token scopes when the built-in admin user property
        // parses as true (any case of "true"); any other value, or no property, leaves the scopes
        // as they are.
        List<GrantedAuthority> authorities = admin != null && Boolean.parseBoolean(admin.getValue())
                ? Stream.concat(scopes.stream(),
                        Stream.of(new AccessGrantedAuthority("admin", GrantedAuthorityType.ROLE))).toList()
                : scopes;
        LoginUser loginUser = LoginUser.builder()
                .username(user.getUsername())
                .email(user.getEmail())
                .realm(user.getRealm())
                .status(user.getStatus())
                .lastLoginTime(user.getLastLoginTime())
                .groups(user.getGroups().stream().map(UserGroup::getName).collect(Collectors.toSet()))
                .authorities(authorities)
                .build();
        // The three-argument Spring constructor marks the authentication as authenticated, and no
        // credentials are kept.
        return new UsernamePasswordAuthenticationToken(loginUser, null, authorities);
    }
}
