/*
 * Rebuilds an OAuth2Authentication from the JSON tree written by OAuth2AuthenticationSerializer,
 * reading the nested stored request and user authentication back through JsonSerdesUtil.
 */
package de.braretix.onx.security.oauth.token.jackson2;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import de.braretix.jackson2.JsonSerdesUtil;

import java.io.IOException;

import org.springframework.security.oauth2.provider.OAuth2Authentication;

public class OAuth2AuthenticationDeserializer extends JsonDeserializer<OAuth2Authentication> {

  @Override
  public OAuth2Authentication deserialize(final JsonParser jp, final DeserializationContext ctxt)
      throws JsonProcessingException, IOException {
    final JsonNode jsonNode = JsonSerdesUtil.readTree(jp);
    // The stored request must be present, while the user authentication may be missing, matching
    // the serializer, which writes that field only optionally.
    return new OAuth2Authentication(JsonSerdesUtil.readObjectNonnull(jsonNode, "storedRequest", jp),
        JsonSerdesUtil.readObject(jsonNode, "userAuthentication", jp));
  }

}
