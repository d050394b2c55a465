/*
 * Writes an OAuth2Request as flat JSON fields through JsonSerdesUtil and wraps them in an object
 * carrying the class name when Jackson asks for type information. The keys must stay in step with
 * OAuth2RequestDeserializer, which reads the same names.
 */
package de.braretix.onx.security.oauth.token.jackson2;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import de.braretix.jackson2.JsonSerdesUtil;

import java.io.IOException;
import java.util.function.Function;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.provider.OAuth2Request;

public class OAuth2RequestSerializer extends JsonSerializer<OAuth2Request> {

  @Override
  public void serialize(final OAuth2Request request, final JsonGenerator gen, final SerializerProvider provider)
      throws IOException {
    JsonSerdesUtil.writeOptionalStringMap(gen, "requestParameters", request.getRequestParameters(),
        Function.identity(), Function.identity());
    // clientId, approved and scope are written with the plain writers, while every other field
    // uses an optional writer.
    JsonSerdesUtil.writeString(gen, "clientId", request.getClientId());
    JsonSerdesUtil.writeBoolean(gen, "approved", request.isApproved());
    JsonSerdesUtil.writeStringArray(gen, "scope", request.getScope(), Function.identity());
    // Authorities are stored as their plain strings; the deserializer turns each back into a
    // SimpleGrantedAuthority, so any other GrantedAuthority type comes back as that class.
    JsonSerdesUtil.writeOptionalStringArray(gen, "authorities", request.getAuthorities(),
        GrantedAuthority::getAuthority);
    JsonSerdesUtil.writeOptionalString(gen, "redirectUri", request.getRedirectUri());
    JsonSerdesUtil.writeOptionalStringArray(gen, "resourceIds", request.getResourceIds(), Function.identity());
    JsonSerdesUtil.writeOptionalStringArray(gen, "responseTypes", request.getResponseTypes(), Function.identity());
    JsonSerdesUtil.writeOptionalSerializableMap(gen, "extensions", request.getExtensions(), Function.identity());

  }

  @Override
  public void serializeWithType(final OAuth2Request request, final JsonGenerator gen, final SerializerProvider provider,
      final TypeSerializer typeSer) throws IOException {
    // The prefix opens the object and writes the type property, since serialize itself emits no
    // object start or end.
    typeSer.writeTypePrefixForObject(request, gen);
    serialize(request, gen, provider);
    typeSer.writeTypeSuffixForObject(request, gen);

  }

}
