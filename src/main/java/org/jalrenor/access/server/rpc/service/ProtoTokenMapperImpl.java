/*
 * Converts a gRPC token create/refresh request into the server's TokenRequestEntityModel. Optional
 * wrapped fields are unwrapped through the injected ProtoMapper, while the plain fields are copied
 * as they come.
 */
package org.jalrenor.access.server.rpc.service;

import org.jalrenor.access.proto.generated.TokenCreateRefreshRequest;
import org.jalrenor.access.server.service.token.TokenRequestEntityModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProtoTokenMapperImpl implements ProtoTokenMapper {

    @Autowired
    private ProtoMapper protoMapper;

    @Override
    public TokenRequestEntityModel grpcTokenToTokenRequest(TokenCreateRefreshRequest tokenRequest) {
        // A null request maps to null rather than to an empty model, so callers must handle a null
        // result.
        if (tokenRequest == null) {
            return null;
        }

        TokenRequestEntityModel tokenRequestEntityModel = new TokenRequestEntityModel();

        tokenRequestEntityModel.setGrantTypeString(tokenRequest.getGrantType());

        // Wrapped fields are copied only when the request carries them; an absent field is left
        // unset on the model by this method instead of being filled from an empty wrapper.
        if (tokenRequest.hasTokenExtension()) {
            tokenRequestEntityModel.setExtension(protoMapper.stringValueToString(tokenRequest.getTokenExtension()));
        }
        if (tokenRequest.hasRefreshToken()) {
            tokenRequestEntityModel.setRefreshToken(protoMapper.stringValueToString(tokenRequest.getRefreshToken()));
        }
        // Scope, grant type, refreshable and includeReferenceToken are plain fields copied without
        // a presence check, so an unset value arrives as the protobuf default (empty string or
        // false).
        tokenRequestEntityModel.setScope(tokenRequest.getScope());
        if (tokenRequest.hasUsername()) {
            tokenRequestEntityModel.setUsername(protoMapper.stringValueToString(tokenRequest.getUsername()));
        }
        if (tokenRequest.hasDescription()) {
            tokenRequestEntityModel.setDescription(protoMapper.stringValueToString(tokenRequest.getDescription()));
        }
        if (tokenRequest.hasIssuer()) {
            tokenRequestEntityModel.setIssuer(protoMapper.stringValueToString(tokenRequest.getIssuer()));
        }
        if (tokenRequest.hasExpiresIn()) {
            // Expiry is the only wrapped numeric field and goes through the long unwrapper rather
            // than the string one.
            tokenRequestEntityModel.setExpiresIn(protoMapper.longValueToLong(tokenRequest.getExpiresIn()));
        }
        tokenRequestEntityModel.setRefreshable(tokenRequest.getRefreshable());
        tokenRequestEntityModel.setIncludeReferenceToken(tokenRequest.getIncludeReferenceToken());
        if (tokenRequest.hasAudience()) {
            tokenRequestEntityModel.setAudience(protoMapper.stringValueToString(tokenRequest.getAudience()));
        }

        return tokenRequestEntityModel;
    }
}
