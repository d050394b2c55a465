/*
 * Rebuilds an OAuth2Request from a JSON tree whose keys match those OAuth2RequestSerializer
 * writes, passing each field to the matching constructor argument in order.
 */
package de.braretix.onx.security.oauth.token.jackson2;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import de.braretix.jackson2.JsonSerdesUtil;

import java.io.IOException;
import java.util.function.Function;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.provider.OAuth2Request;

public class OAuth2RequestDeserializer extends JsonDeserializer<OAuth2Request> {

  @Override
  public OAuth2Request deserialize(final JsonParser jp, final DeserializationContext ctxt) throws JsonProcessingException, IOException {
    final JsonNode jsonNode = JsonSerdesUtil.readTree(jp);
    // Only clientId and approved use the nonnull readers; authority strings are wrapped back into
    // SimpleGrantedAuthority objects, so a stored ROLE_USER becomes new
    // SimpleGrantedAuthority("ROLE_USER"), scope entries are read with JsonNode.asText, and
    // extension values go through tryReadSerializable, the counterpart of the serializer's
    // serializable map.
    return new OAuth2Request(JsonSerdesUtil.readMap(jsonNode, "requestParameters", Function.identity(),
        JsonSerdesUtil::readString), JsonSerdesUtil.readStringNonnull(jsonNode, "clientId"),
        JsonSerdesUtil.readSet(jsonNode, "authorities", value -> new SimpleGrantedAuthority(JsonSerdesUtil.readString(value))),
        JsonSerdesUtil.readBooleanNonnull(jsonNode, "approved"),
        JsonSerdesUtil.readSet(jsonNode, "scope", JsonNode::asText), JsonSerdesUtil.readSet(jsonNode, "resourceIds",
            JsonSerdesUtil::readString),
        JsonSerdesUtil.readString(jsonNode, "redirectUri"),
        JsonSerdesUtil.readSet(jsonNode, "responseTypes", JsonSerdesUtil::readString), JsonSerdesUtil.readMap(jsonNode, "extensions",
            Function.identity(), JsonSerdesUtil::tryReadSerializable));
  }

}
