/*
 * Issues RS256-signed JWTs with the root certificate key pair, and keeps each issued token's
 * record in an in-memory map keyed by its JWT id; revoked ids go into a separate set.
 * createOrRefreshToken and issueAccessToken both go through issue, which stamps a unique issue
 * time, signs the token and stores its record with optional refresh and reference tokens. Refresh
 * finds a record by its refresh token, revokes it and issues a new token with the same subject,
 * scope, audience and lifetime. verifyAccessToken checks the signature and time claims through the
 * JWT library, then checks the revoked set. Search filters, sorts and pages records by string
 * column values, breaking ties by issue time.
 */
package org.jalrenor.access.server.service.token;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.exception.TokenNotRevocableException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokensWithPaging;
import org.jalrenor.access.server.model.TokenPayload;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.user.UsersServiceImpl;
import org.jalrenor.access.token.AccessAuthenticationResolver;
import org.jalrenor.access.util.TokenRevocationUtils;
import org.springframework.stereotype.Service;

/**
 * Tokens kept in memory, by token id.
 */
@Service
public class TokenServiceImpl implements TokenService {

    public static final String SCOPE_CLAIM = "scp";
    /**
     * Audience used when a create request leaves audience blank.
     */
    public static final String ANY_AUDIENCE = "*@*";
    private static final String EXTENSION_CLAIM = "ext";
    private static final String REFRESH_GRANT = "refresh_token";

    /**
     * Revoking removes the record from this map, so a revoked token has no record left. The signed
     * string still verifies, which is why revokedTokenIds is kept apart.
     */
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Set<String> revokedTokenIds = ConcurrentHashMap.newKeySet();
    /**
     * Source of the 32 random bytes behind each refresh and reference token.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Issue times are kept unique, so that a search cursor of one issue time is unambiguous.
     */
    private final AtomicLong lastCreated = new AtomicLong();
    private final CertificateService certificateService;
    private final AccessNodeIdProvider nodeIdProvider;
    private final AccessInternalConfigurationService configurationService;

    public TokenServiceImpl(CertificateService certificateService, AccessNodeIdProvider nodeIdProvider,
                            AccessInternalConfigurationService configurationService) {
        this.certificateService = certificateService;
        this.nodeIdProvider = nodeIdProvider;
        this.configurationService = configurationService;
    }

    /**
     * Creates an access token (with a refresh and a reference token when asked), or, given a refresh
     * token, replaces the pair it belongs to with a new one for the same subject.
     */
    @Override
    public TokenResponseModel createOrRefreshToken(TokenRequestEntityModel request, boolean internal) {
        // With grant type refresh_token but no refreshToken, no record's refresh token equals
        // null, so the lookup fails with Invalid refresh token. The lookup scans every record.
        if (REFRESH_GRANT.equals(request.getGrantTypeString()) || StringUtils.isNotEmpty(request.getRefreshToken())) {
            Token old = tokens.values().stream()
                    .filter(token -> token.getRefreshToken() != null && token.getRefreshToken().equals(request.getRefreshToken()))
                    .findFirst()
                    .orElseThrow(() -> new InvalidTokenRequestException("Invalid refresh token"));
            // The old token is revoked before the new one is issued. Its access token then fails
            // verifyAccessToken, and its refresh token cannot be reused because the record holding
            // it is gone.
            revoke(old.getId());
            TokenPayload payload = old.getPayload();
            // Payload times are epoch seconds, and an expiry of 0 means none. For example,
            // issuedAt 1000 and expiry 4600 give 3600, so the new token lives another 3600 seconds
            // from now.
            Long expiresIn = payload.getExpiry() > 0 ? payload.getExpiry() - payload.getIssuedAt() : null;
            // The new token is always refreshable, gets a reference token only if the old one had
            // one, and keeps the old description and extension.
            return issue(SubjectFQN.fromFormattedName(old.getSubject()), payload.getScope(), payload.getAudience(), expiresIn,
                    old.getDescription(), payload.getExtension(), true, old.getReferenceToken() != null);
        }
        if (StringUtils.isBlank(request.getUsername())) {
            throw new InvalidTokenRequestException("Subject is required");
        }
        // A name containing / is parsed as a full subject name; any other name, such as alice,
        // becomes a users subject under this server's id.
        SubjectFQN subject = request.getUsername().contains("/") ? SubjectFQN.fromFormattedName(request.getUsername())
                : new SubjectFQN(nodeIdProvider.getAccessServerId(), SubjectFQN.USERS, request.getUsername());
        // A null scope becomes the empty string, a blank audience becomes *@*, and an expiresIn
        // that is null or not above 0 gives a token with no expiry.
        return issue(subject, StringUtils.defaultString(request.getScope()), StringUtils.defaultIfBlank(request.getAudience(), ANY_AUDIENCE),
                request.getExpiresIn() != null && request.getExpiresIn() > 0 ? request.getExpiresIn() : null,
                request.getDescription(), request.getExtension(), request.isRefreshable(), request.isIncludeReferenceToken());
    }

    @Override
    public Optional<Token> getTokenByReference(String referenceToken) {
        // A blank reference throws rather than returning empty. A non-blank one is matched by a
        // scan over every record.
        if (StringUtils.isBlank(referenceToken)) {
            throw new InvalidTokenRequestException("Reference token is required");
        }
        return tokens.values().stream()
                .filter(token -> referenceToken.equals(token.getReferenceToken()))
                .findFirst();
    }

    /**
     * Revokes a token given by its id or as the access token itself; a token that lives shorter than the
     * revocable expiry threshold is refused.
     */
    @Override
    public void revokeToken(String token) {
        String tokenId = token;
        // The argument is treated as a token id only when a record has that key. Otherwise it must
        // be a JWT signed by this server.
        if (!tokens.containsKey(token)) {
            try {
                DecodedJWT jwt = JWT.decode(token);
                // Checks the signature only, not the expiry, so an expired token of this server
                // can still be revoked. A malformed string and a bad signature both end in the
                // catch.
                algorithm().verify(jwt);
                tokenId = jwt.getId();
            } catch (JWTVerificationException e) {
                throw new InvalidTokenRequestException("Not a token of this server");
            }
        }
        Token stored = tokens.get(tokenId);
        // The expiry check runs only when a record exists. An id with no record, for example one
        // already revoked, is still added to the revoked set.
        if (stored != null && !TokenRevocationUtils.isRevocableByExpiry(stored.getExpirationTime(), stored.getCreated(),
                revocableExpiryThresholdMillis())) {
            throw new TokenNotRevocableException("Token is not revocable");
        }
        revoke(tokenId);
    }

    /**
     * Tokens whose subject matches the pattern, ordered by the column asked (issue time by default,
     * then issue time), from the one after the cursor.
     */
    @Override
    public TokensWithPaging searchUserTokensWithCursor(TokenSearchFilter filter) {
        // With no orderBy, the search is ascending by issue time. reversed() flips both the column
        // order and the issue-time tiebreak.
        ColumnOrder column = Optional.ofNullable(filter.getOrderBy()).map(OrderBy::getOrderByCol).orElse(ColumnOrder.ISSUED_AT);
        boolean descending = filter.getOrderBy() != null && filter.getOrderBy().isDescendingOrder();
        Comparator<Token> order = Comparator.comparing((Token token) -> columnValue(token, column)).thenComparing(Token::getCreated);
        if (descending) {
            order = order.reversed();
        }
        // The threshold is read once, so every token in one search is judged against the same
        // value.
        long thresholdMillis = revocableExpiryThresholdMillis();
        SearchCursor cursor = filter.getCursor();
        // The cursor filter runs before sort and limit, so each page starts just past the cursor.
        // A limit of 0 or below means no limit.
        List<Token> page = tokens.values().stream()
                .filter(token -> UsersServiceImpl.matchesPattern(filter.getPattern(), token.getSubject()))
                .filter(token -> !filter.isOnlyRevocable()
                        || TokenRevocationUtils.isRevocableByExpiry(token.getExpirationTime(), token.getCreated(), thresholdMillis))
                .filter(token -> !hasCursor(cursor) || isAfterCursor(token, cursor, column, descending))
                .sorted(order)
                .limit(filter.getLimit() > 0 ? filter.getLimit() : Long.MAX_VALUE)
                .toList();
        // The next cursor comes from the last token on the page. An empty page gives created 0 and
        // no column value, and a cursor of those values fails hasCursor, so a search that uses it
        // starts from the beginning.
        Token last = page.isEmpty() ? null : page.get(page.size() - 1);
        return TokensWithPaging.builder()
                .tokens(page)
                .createdCursor(last == null ? 0 : last.getCreated())
                .orderByColValCursor(last == null ? null : columnValue(last, column))
                .build();
    }

    @Override
    public boolean tokenExists(String tokenId) {
        // The null guard is needed because containsKey(null) on a ConcurrentHashMap throws.
        return tokenId != null && tokens.containsKey(tokenId);
    }

    @Override
    public String issueAccessToken(SubjectFQN subject, String scope, String audience, Long expiresInSeconds) {
        // No description, extension, refresh token or reference token, and no record of a refresh
        // pair.
        return issue(subject, scope, audience, expiresInSeconds, null, null, false, false).getAccessToken();
    }

    @Override
    public DecodedJWT verifyAccessToken(String accessToken) {
        DecodedJWT jwt;
        try {
            // The library checks the signature and the time claims such as exp. A token created
            // without an expiry passes the time checks.
            jwt = JWT.require(algorithm()).build().verify(accessToken);
        } catch (JWTVerificationException e) {
            throw new UnauthorizedException("Invalid access token: " + e.getMessage(), e);
        }
        // Revocation is checked after the signature, so a forged token is reported as invalid
        // rather than as revoked.
        if (revokedTokenIds.contains(jwt.getId())) {
            throw new UnauthorizedException("Token revoked");
        }
        return jwt;
    }

    private TokenResponseModel issue(SubjectFQN subject, String scope, String audience, Long expiresInSeconds,
                                     String description, String extension, boolean refreshable, boolean includeReferenceToken) {
        // Issue times are unique and never go backwards: two issues in the same millisecond 5000
        // get 5000 and 5001, and a clock that goes back still yields last + 1.
        Instant now = Instant.ofEpochMilli(lastCreated.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
        String tokenId = UUID.randomUUID().toString();
        // This server's formatted id is both the JWT issuer and the record's owner, the value the
        // ISSUER search column sorts on.
        String issuer = nodeIdProvider.getAccessServerId().getFormattedName();
        Instant expiry = expiresInSeconds == null ? null : now.plusSeconds(expiresInSeconds);
        String accessToken = JWT.create()
                .withJWTId(tokenId)
                .withSubject(subject.getFormattedName())
                .withIssuer(issuer)
                .withAudience(audience)
                .withIssuedAt(now)
                .withExpiresAt(expiry)
                .withClaim(SCOPE_CLAIM, scope)
                .withClaim(EXTENSION_CLAIM, extension)
                .sign(algorithm());
        // The refresh token has no prefix; the reference token carries the resolver's reference
        // prefix.
        String refreshToken = refreshable ? randomToken("") : null;
        String referenceToken = includeReferenceToken ? randomToken(AccessAuthenticationResolver.REFERENCE_TOKEN_PREFIX) : null;
        // The record stores created and expirationTime in epoch milliseconds, with 0 for no
        // expiry, while the payload stores expiry and issuedAt in epoch seconds, which is what
        // refresh reads back.
        tokens.put(tokenId, Token.builder()
                .id(tokenId)
                .subject(subject.getFormattedName())
                .owner(issuer)
                .description(description)
                .created(now.toEpochMilli())
                .expirationTime(expiry == null ? 0 : expiry.toEpochMilli())
                .refreshToken(refreshToken)
                .referenceToken(referenceToken)
                .payload(TokenPayload.builder()
                        .tokenId(tokenId)
                        .kid("")
                        .subject(subject.getFormattedName())
                        .expiry(expiry == null ? 0 : expiry.getEpochSecond())
                        .issuedAt(now.getEpochSecond())
                        .issuer(issuer)
                        .audience(audience)
                        .extension(extension)
                        .scope(scope)
                        .build())
                .build());
        // expiresIn echoes the lifetime in seconds that was used, and is null when the token never
        // expires.
        return TokenResponseModel.builder()
                .accessToken(accessToken)
                .scope(scope)
                .tokenType("Bearer")
                .refreshToken(refreshToken)
                .referenceToken(referenceToken)
                .expiresIn(expiresInSeconds)
                .build();
    }

    /**
     * The configured threshold is in seconds and is read on every call, so a configuration change
     * applies to the next revoke or search. For example, 300 becomes 300000 ms.
     */
    private long revocableExpiryThresholdMillis() {
        return TimeUnit.SECONDS.toMillis(configurationService.getConfiguration().getToken().getRevocation()
                .getRevocableExpiryThreshold());
    }

    private void revoke(String tokenId) {
        // The id is added to the revoked set before the record is removed.
        revokedTokenIds.add(tokenId);
        tokens.remove(tokenId);
    }

    private String randomToken(String prefix) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // 32 bytes encode to 43 URL-safe Base64 characters when padding is left off.
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Every column is compared as a string. The numeric columns are zero-padded to 20 digits so
     * that string order matches numeric order: 5000 becomes 00000000000000005000, which sorts
     * before padded 12000, whereas plain 5000 would sort after 12000.
     */
    private static String columnValue(Token token, ColumnOrder column) {
        return switch (column) {
            case TOKEN_ID -> token.getId();
            case ISSUER -> token.getOwner();
            case SUBJECT -> token.getSubject();
            case EXPIRY -> String.format("%020d", token.getExpirationTime());
            case ISSUED_AT -> String.format("%020d", token.getCreated());
        };
    }

    /**
     * A cursor counts only when created is set and either created is above 0 or it carries a
     * column value.
     */
    private static boolean hasCursor(SearchCursor cursor) {
        return cursor != null && cursor.getCreated() != null
                && (cursor.getCreated() > 0 || StringUtils.isNotEmpty(cursor.getOrderByColVal()));
    }

    private static boolean isAfterCursor(Token token, SearchCursor cursor, ColumnOrder column, boolean descending) {
        // When the cursor has no column value, ISSUED_AT compares against the cursor's padded
        // created time, and the other columns compare against the empty string, which every value
        // is at least equal to.
        int compared = columnValue(token, column).compareTo(StringUtils.defaultString(cursor.getOrderByColVal(),
                column == ColumnOrder.ISSUED_AT ? String.format("%020d", cursor.getCreated()) : ""));
        // Ties on the column are broken by issue time. For example, ascending by SUBJECT with
        // cursor (bob, 7000): a bob token created at 7001 comes after, and the cursor token
        // itself, at 0, is excluded.
        if (compared == 0) {
            compared = Long.compare(token.getCreated(), cursor.getCreated());
        }
        return descending ? compared < 0 : compared > 0;
    }

    private Algorithm algorithm() {
        // A new Algorithm is built on each call from the current root certificate's public key and
        // the private key, and both casts require RSA keys.
        return Algorithm.RSA256((RSAPublicKey) certificateService.getRootCertificate().getPublicKey(),
                (RSAPrivateKey) certificateService.getPrivateKey());
    }
}
