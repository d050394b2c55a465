/*
 * Writes an ExternalLoginAuthenticationToken as a JSON object that holds its token string, for
 * ExternalLoginAuthenticationTokenDeserializer to read back. The mixin declares class-based type
 * info stored as a property, so Jackson calls serializeWithType, which wraps the field in the type
 * prefix and suffix.
 */
package de.braretix.onx.security.model.jackson2;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import de.braretix.jackson2.JsonSerdesUtil;
import de.braretix.onx.security.model.ExternalLoginAuthenticationToken;

import java.io.IOException;

/**
 * Serializer for {@link ExternalLoginAuthenticationToken}.
 *
 * @see ExternalLoginAuthenticationTokenDeserializer
 */
public class ExternalLoginAuthenticationTokenSerializer extends JsonSerializer<ExternalLoginAuthenticationToken> {

	@Override
	public void serialize(final ExternalLoginAuthenticationToken extLoginToken, final JsonGenerator jgen,
		final SerializerProvider provider)
		throws IOException {
		// Writes only the field and no object braces of its own, so it relies on the surrounding
		// type prefix and suffix to open and close the object.
		JsonSerdesUtil.writeString(jgen, "token", extLoginToken.getToken());
	}

	@Override
	public void serializeWithType(final ExternalLoginAuthenticationToken token, final JsonGenerator jgen,
		final SerializerProvider provider, final TypeSerializer typeSer)
		throws IOException {
		// With As.PROPERTY this prefix starts the object and writes the class name under "@class",
		// so "token" lands in that same object.
		typeSer.writeTypePrefixForObject(token, jgen);
		serialize(token, jgen, provider);
		typeSer.writeTypeSuffixForObject(token, jgen);
	}

}
