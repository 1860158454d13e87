/*
 * Keeps every user in a concurrent map by username, and pending registration tokens in a second
 * map. Each change stores a rebuilt User through put, putIfAbsent or computeIfPresent. Passwords
 * are BCrypt-hashed on the way in and only compared through passwordMatches. An invitation creates
 * a pending user and mails a token, and registration consumes that token and enables the user.
 * addUser, the custom data changes and registration publish a SecurityChanges event naming the
 * user and its groups.
 */
package org.jalrenor.access.server.service.user;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

import standin.mail.MailServer;

/**
 * Users kept in memory by username. Custom data changes publish {@link SecurityChanges}.
 */
@Slf4j
@Service
public class UsersServiceImpl implements UsersService {

    static final int MAX_USERNAME_LENGTH = 255;
    private static final String FORBIDDEN_USERNAME_CHARS = "/\\:|?*\"<>";

    /**
     * Keyed by the exact, case-sensitive username; ConcurrentHashMap makes each computeIfPresent
     * and putIfAbsent atomic for its key.
     */
    private final Map<String, User> users = new ConcurrentHashMap<>();
    /**
     * Maps a registration token (32 hex characters) to the invited username; the entry is removed
     * when it is used, so a token serves once.
     */
    private final Map<String, String> registrationTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * BCrypt salts each encoding, so hashing one password twice gives different strings, and
     * hashes can only be compared through matches.
     */
    private final PasswordEncoder passwordEncoder = new BCryptPasswordEncoder();
    private final ApplicationEventPublisher eventPublisher;
    private final MailServer mailServer;

    public UsersServiceImpl(ApplicationEventPublisher eventPublisher, MailServer mailServer) {
        this.eventPublisher = eventPublisher;
        this.mailServer = mailServer;
    }

    /**
     * Adds or replaces a user, with the given password (plain) stored hashed.
     */
    public void addUser(User user, String password) {
        // Validation comes first, so an invalid name never reaches the map. put replaces any user
        // of that name wholesale, dropping its old custom data, login time and hash.
        assertValidUsername(user.getUsername());
        users.put(user.getUsername(), user.toBuilder().password(hash(password)).build());
        publishUserChange(user);
    }

    /**
     * Fails with IllegalArgumentException unless the username is non-blank, at most 255 characters,
     * has no leading or trailing whitespace and holds no control character nor any of / \ : | ? * " < >.
     */
    public static void assertValidUsername(String username) {
        // isBlank also covers null, so the later checks can call methods on the name. For example,
        // " alice" fails the strip check, and "a/b" or a name with a tab inside fails the
        // character loop. The length counts UTF-16 units.
        if (StringUtils.isBlank(username)) {
            throw new IllegalArgumentException("Username must not be empty");
        }
        if (username.length() > MAX_USERNAME_LENGTH) {
            throw new IllegalArgumentException("Username must not be longer than " + MAX_USERNAME_LENGTH + " characters");
        }
        if (!username.equals(username.strip())) {
            throw new IllegalArgumentException("Username must not start or end with whitespace");
        }
        for (int i = 0; i < username.length(); i++) {
            char c = username.charAt(i);
            if (Character.isISOControl(c) || FORBIDDEN_USERNAME_CHARS.indexOf(c) >= 0) {
                throw new IllegalArgumentException("Username contains an invalid character: '" + c + "'");
            }
        }
    }

    /**
     * A blank filter matches everything; a filter with '*' is a wildcard pattern over the whole
     * value; any other filter matches values that contain it. Case is ignored.
     */
    public static boolean matchesPattern(String filter, String value) {
        if (StringUtils.isBlank(filter)) {
            return true;
        }
        if (value == null) {
            return false;
        }
        // Without '*' the filter is a case-insensitive substring test, so "LIC" matches "alice".
        if (!filter.contains("*")) {
            return value.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
        }
        String regex = Arrays.stream(filter.split("\\*", -1))
                .map(part -> part.isEmpty() ? "" : Pattern.quote(part))
                .collect(Collectors.joining(".*"));
        // matches() anchors the pattern at both ends of the value, and UNICODE_CASE extends case
        // folding beyond ASCII.
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(value).matches();
    }

    @Override
    public void createOrUpdateCustomData(String username, String key, String value, boolean sensitive, boolean clusterLocal) {
        // The key is checked before the user lookup, so a blank key fails with
        // IllegalArgumentException even for an unknown user.
        assertValidKey(key);
        User updated = users.computeIfPresent(username, (name, user) -> {
            // The stored map is copied into a HashMap because a Map.copyOf result cannot be
            // changed; the new entry replaces any old value and flags for the key.
            Map<String, User.CustomData> customData = new HashMap<>(user.getCustomData());
            customData.put(key, new User.CustomData(value, sensitive, clusterLocal));
            return user.toBuilder().customData(Map.copyOf(customData)).build();
        });
        if (updated == null) {
            throw userNotFound(username);
        }
        log.debug("Custom data {} of user {} set", key, username);
        publishUserChange(updated);
    }

    @Override
    public String getUserCustomData(String username, String key) {
        // For an unknown user, findByUsername throws NotFoundException before the key is looked
        // at.
        User.CustomData data = findByUsername(username).getCustomData().get(key);
        if (data == null) {
            throw new NotFoundException("Custom data " + key + " of user " + username + " not found");
        }
        return data.getValue();
    }

    @Override
    public void removeUserCustomData(String username, String key) {
        User user = findByUsername(username);
        // A missing key is reported before anything is written, so no event is published for it.
        if (!user.getCustomData().containsKey(key)) {
            throw new NotFoundException("Custom data " + key + " of user " + username + " not found");
        }
        User updated = users.computeIfPresent(username, (name, current) -> {
            Map<String, User.CustomData> customData = new HashMap<>(current.getCustomData());
            customData.remove(key);
            return current.toBuilder().customData(Map.copyOf(customData)).build();
        });
        // Null here means the user was absent when the update ran, after passing the earlier
        // lookup.
        if (updated == null) {
            throw userNotFound(username);
        }
        log.debug("Custom data {} of user {} removed", key, username);
        publishUserChange(updated);
    }

    @Override
    public List<User> searchUsersByPattern(String filter, String cursor, int limit, boolean descending, UsersSortType sortType) {
        // A null sort type falls back to username order; descending reverses the whole comparator,
        // including its username tie-break.
        UsersSortType type = sortType == null ? UsersSortType.USERNAME : sortType;
        var comparator = descending ? type.getComparator().reversed() : type.getComparator();
        List<User> sorted = users.values().stream()
                .filter(user -> matchesPattern(filter, user.getUsername()))
                .sorted(comparator)
                .toList();
        int start = 0;
        // The cursor is the username of the last user on the previous page; a null or empty cursor
        // starts at the top.
        if (StringUtils.isNotEmpty(cursor)) {
            start = firstAfterCursor(sorted, cursor, type, descending);
        }
        // A limit of zero or less returns everything from start onward. For example, with 5
        // matches, the cursor at index 1 and a limit of 2, start is 2 and end is min(5, 4) = 4,
        // giving users 2 and 3.
        int end = limit > 0 ? Math.min(sorted.size(), start + limit) : sorted.size();
        return start >= end ? List.of() : sorted.subList(start, end);
    }

    @Override
    public Set<String> findAdminNames() {
        // A user counts as an admin when the built-in admin custom data entry parses as true,
        // ignoring case, so "TRUE" counts and "yes" does not. The names come back sorted in a
        // TreeSet.
        String adminKey = UsersUtil.BuiltInUserProperty.artifactory_admin.name();
        return users.values().stream()
                .filter(user -> {
                    User.CustomData data = user.getCustomData().get(adminKey);
                    return data != null && Boolean.parseBoolean(data.getValue());
                })
                .map(User::getUsername)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Creates a pending user named by the email, and mails it a registration token.
     */
    @Override
    public void invite(String email, String inviterName, String callbackUrl) {
        // The email becomes the username, so it must also pass the username rules.
        assertValidUsername(email);
        User invited = User.builder().username(email).email(email).status(UserStatus.PENDING).build();
        // putIfAbsent makes the existence check and the insert one atomic step; any existing user
        // of that name, pending or not, fails the invite.
        if (users.putIfAbsent(email, invited) != null) {
            throw new AlreadyExistsException("User " + email + " already exists");
        }
        // 16 random bytes give a 32-character lowercase hex token.
        String token = HexFormat.of().formatHex(random.generateSeed(16));
        registrationTokens.put(token, email);
        // With both optional parts set, the body reads "Register with the registration token
        // <token> at <url>. Invited by <name>."
        mailServer.send(email, "Your invitation", "Register with the registration token " + token
                + (StringUtils.isEmpty(callbackUrl) ? "" : " at " + callbackUrl)
                + (StringUtils.isEmpty(inviterName) ? "" : ". Invited by " + inviterName) + ".");
        log.debug("User {} invited", email);
    }

    /**
     * Activates the invited user of the token, with the given password unless it signs in by SSO.
     * A token serves once.
     */
    @Override
    public void registration(UserRegistrationSpec spec) {
        // The password rule is checked before the token is consumed, so a request missing its
        // password leaves the token usable for a retry.
        if (!spec.isSSO() && StringUtils.isEmpty(spec.getPassword())) {
            throw new BadRequestException("Password is required");
        }
        // ConcurrentHashMap.remove rejects a null key, so a null token maps straight to a null
        // username. remove is atomic, so of two concurrent registrations with one token, only one
        // gets the username.
        String username = spec.getRegistrationToken() == null ? null : registrationTokens.remove(spec.getRegistrationToken());
        if (username == null) {
            throw new BadRequestException("Invalid registration token");
        }
        // An SSO registration stores a null password, which passwordMatches never accepts;
        // otherwise the new password is hashed. The status becomes ENABLED whatever it was before.
        User registered = users.computeIfPresent(username, (name, user) -> user.toBuilder()
                .status(UserStatus.ENABLED).password(spec.isSSO() ? null : hash(spec.getPassword())).build());
        if (registered == null) {
            throw userNotFound(username);
        }
        publishUserChange(registered);
    }

    @Override
    public User findByUsername(String username) {
        // ConcurrentHashMap.get rejects null, so a null name is reported as not found instead of
        // raising a NullPointerException.
        User user = username == null ? null : users.get(username);
        if (user == null) {
            throw userNotFound(username);
        }
        return user;
    }

    /**
     * Returns the index just after the cursor user, so the next page does not repeat it.
     */
    private static int firstAfterCursor(List<User> sorted, String cursor, UsersSortType type, boolean descending) {
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).getUsername().equals(cursor)) {
                return i + 1;
            }
        }
        // When the cursor user no longer matches, only username order can resume by position;
        // other orders start again from the top.
        if (type != UsersSortType.USERNAME) {
            return 0;
        }
        // Skips users that sort at or before the cursor. Ascending ["amy", "bob", "dan"] with the
        // absent cursor "carl" stops at "dan", index 2; descending ["dan", "bob", "amy"] stops at
        // "bob", index 1. compareTo is case-sensitive, like the username comparator.
        int index = 0;
        while (index < sorted.size()) {
            int compared = sorted.get(index).getUsername().compareTo(cursor);
            if (descending ? compared < 0 : compared > 0) {
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * Records now as the user's last login time.
     */
    public void recordLogin(String username) {
        // Unknown usernames are ignored, and no change event is published.
        users.computeIfPresent(username, (name, user) -> user.toBuilder().lastLoginTime(System.currentTimeMillis()).build());
    }

    public boolean passwordMatches(User user, String password) {
        // A user with no stored hash, such as one registered by SSO or imported without a
        // password, never matches.
        return user.getPassword() != null && password != null && passwordEncoder.matches(password, user.getPassword());
    }

    private String hash(String password) {
        return password == null ? null : passwordEncoder.encode(password);
    }

    private static void assertValidKey(String key) {
        if (StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("Custom data key must not be empty");
        }
    }

    private static NotFoundException userNotFound(String username) {
        return new NotFoundException("User " + username + " not found");
    }

    /**
     * The event names only this user and the names of the groups it holds.
     */
    private void publishUserChange(User user) {
        eventPublisher.publishEvent(SecurityChanges.builder()
                .userNames(Set.of(user.getUsername()))
                .userGroupNames(user.getGroups().stream().map(UserGroup::getName).collect(Collectors.toSet()))
                .build());
    }
}
