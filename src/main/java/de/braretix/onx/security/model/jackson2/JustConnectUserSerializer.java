/*
 * Writes a JustConnectUser as a JSON object with its id, username, optional password, the four
 * account flags and its authority names. The mixin's class-based type info makes Jackson call
 * serializeWithType, which opens the object with the "@class" property, writes the fields through
 * serialize and closes it. JustConnectUserDeserializer reads the fields back by name, so the order
 * written here does not matter to it.
 */
package de.braretix.onx.security.model.jackson2;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import de.braretix.jackson2.JsonSerdesUtil;
import de.braretix.onx.security.model.JustConnectUser;

import java.io.IOException;

/**
 * Serializer for {@link JustConnectUser}.
 *
 * @see JustConnectUserDeserializer
 */
public class JustConnectUserSerializer extends JsonSerializer<JustConnectUser> {

	@Override
	public void serialize(final JustConnectUser user, final JsonGenerator jgen, final SerializerProvider provider)
		throws IOException {
		JsonSerdesUtil.writeLong(jgen, "id", user.getId());
		JsonSerdesUtil.writeString(jgen, "username", user.getUsername());
		// The password may be null after eraseCredentials, so it goes through the optional writer,
		// unlike the other fields.
		JsonSerdesUtil.writeOptionalString(jgen, "password", user.getPassword());
		JsonSerdesUtil.writeBoolean(jgen, "accountNonExpired", user.isAccountNonExpired());
		JsonSerdesUtil.writeBoolean(jgen, "accountNonLocked", user.isAccountNonLocked());
		JsonSerdesUtil.writeBoolean(jgen, "credentialsNonExpired", user.isCredentialsNonExpired());
		JsonSerdesUtil.writeBoolean(jgen, "enabled", user.isEnabled());
		// Only the string from getAuthority is kept, so any authority's type and extra state are
		// reduced to its name.
		JsonSerdesUtil.writeStringArray(jgen, "authorities", user.getAuthorities(),
			authority -> authority.getAuthority());
	}

	@Override
	public void serializeWithType(final JustConnectUser user, final JsonGenerator jgen, final SerializerProvider provider,
		final TypeSerializer typeSer)
		throws IOException {
		// The prefix opens the object before serialize writes any fields, and the suffix after it
		// closes it, so these three calls must stay in this order.
		typeSer.writeTypePrefixForObject(user, jgen);
		serialize(user, jgen, provider);
		typeSer.writeTypeSuffixForObject(user, jgen);
	}

}
