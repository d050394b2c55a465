/*
 * Writes an OAuth2Authentication as JSON fields for its stored OAuth2 request and optional user
 * authentication, with Jackson type information wrapped around them.
 */
package de.braretix.onx.security.oauth.token.jackson2;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import de.braretix.jackson2.JsonSerdesUtil;

import java.io.IOException;

import org.springframework.security.oauth2.provider.OAuth2Authentication;

public class OAuth2AuthenticationSerializer extends JsonSerializer<OAuth2Authentication> {

  @Override
  public void serialize(final OAuth2Authentication authentication, final JsonGenerator gen,
      final SerializerProvider provider) throws IOException {
    // Written under storedRequest, the key the deserializer reads back with readObjectNonnull.
    JsonSerdesUtil.writeObject(gen, "storedRequest", authentication.getOAuth2Request());
    JsonSerdesUtil.writeOptionalObject(gen, "userAuthentication", authentication.getUserAuthentication());
  }

  @Override
  public void serializeWithType(final OAuth2Authentication authentication, final JsonGenerator gen,
      final SerializerProvider provider, final TypeSerializer typeSer) throws IOException {
    // serialize writes only fields, so the prefix must open the object and add the class property,
    // and the suffix must close it.
    typeSer.writeTypePrefixForObject(authentication, gen);
    serialize(authentication, gen, provider);
    typeSer.writeTypeSuffixForObject(authentication, gen);
  }

}
