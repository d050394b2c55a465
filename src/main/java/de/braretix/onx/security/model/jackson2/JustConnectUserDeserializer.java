/*
 * Rebuilds a JustConnectUser from the JSON object that JustConnectUserSerializer writes, reading
 * every field by name from a tree and passing them to the constructor that takes explicit
 * authorities. As a result, the "ROLE_USER" default of the shorter constructor never applies here.
 */
package de.braretix.onx.security.model.jackson2;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import de.braretix.jackson2.JsonSerdesUtil;
import de.braretix.onx.security.model.JustConnectUser;

import java.io.IOException;

import javax.annotation.Nullable;

import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * De-serializer for {@link JustConnectUser}.
 *
 * @see JustConnectUserSerializer
 */
public class JustConnectUserDeserializer extends JsonDeserializer<JustConnectUser> {

	@Override
	public JustConnectUser deserialize(final JsonParser parser,
		final DeserializationContext deserializationContext) throws IOException {
		final JsonNode jsonNode = JsonSerdesUtil.readTree(parser);
		// The password is read with the nullable reader because getPassword returns null once
		// eraseCredentials has run, so a serialized user may carry no password.
		@Nullable
		final String password = JsonSerdesUtil.readString(jsonNode, "password");
		// Each authority string becomes a SimpleGrantedAuthority whatever GrantedAuthority type
		// was serialized, so "ROLE_USER" comes back as SimpleGrantedAuthority("ROLE_USER").
		return new JustConnectUser(
			JsonSerdesUtil.readLongNonnull(jsonNode, "id"),
			JsonSerdesUtil.readStringNonnull(jsonNode, "username"),
			password,
			JsonSerdesUtil.readSetNonnull(
				jsonNode, "authorities",
				value -> new SimpleGrantedAuthority(JsonSerdesUtil.readStringNonnull(value))),
			JsonSerdesUtil.readBooleanNonnull(jsonNode, "accountNonExpired"),
			JsonSerdesUtil.readBooleanNonnull(jsonNode, "accountNonLocked"),
			JsonSerdesUtil.readBooleanNonnull(jsonNode, "credentialsNonExpired"),
			JsonSerdesUtil.readBooleanNonnull(jsonNode, "enabled"));
	}

}
