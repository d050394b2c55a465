/*
 * Rebuilds an ExternalLoginAuthenticationToken from JSON by reading the object as a tree and
 * passing its "token" string to the constructor. It is the reading half of the pair that
 * ExternalLoginAuthenticationTokenMixin binds together with
 * ExternalLoginAuthenticationTokenSerializer.
 */
package de.braretix.onx.security.model.jackson2;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import de.braretix.jackson2.JsonSerdesUtil;
import de.braretix.onx.security.model.ExternalLoginAuthenticationToken;

import java.io.IOException;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * De-serializer for {@link ExternalLoginAuthenticationToken}.
 *
 * @see ExternalLoginAuthenticationTokenSerializer
 */
@ParametersAreNonnullByDefault
public class ExternalLoginAuthenticationTokenDeserializer extends JsonDeserializer<ExternalLoginAuthenticationToken> {

	@Override
	public ExternalLoginAuthenticationToken deserialize(final JsonParser parser,
		final DeserializationContext deserializationContext)
		throws IOException, JsonProcessingException {
		// Reading the whole object into a tree lets the "token" field be looked up by name,
		// wherever it sits among the object's fields.
		return new ExternalLoginAuthenticationToken(
			JsonSerdesUtil.readStringNonnull(JsonSerdesUtil.readTree(parser), "token"));
	}

}
