/*
 * Writes an ExpiringUsernameAuthenticationToken as JSON fields that
 * ExpiringUsernameAuthenticationTokenDeserializer reads back: the flag, the authority strings, the
 * principal, the serialized credentials, the details when they are not the principal object, and
 * the expiration when it is set.
 */
package de.braretix.session.saml.jackson2;

import static de.braretix.jackson2.JsonSerdesUtil.writeBoolean;
import static de.braretix.jackson2.JsonSerdesUtil.writeLong;
import static de.braretix.jackson2.JsonSerdesUtil.writeObject;
import static de.braretix.jackson2.JsonSerdesUtil.writeSerializable;
import static de.braretix.jackson2.JsonSerdesUtil.writeStringArray;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;
import java.util.Date;

import org.springframework.security.providers.ExpiringUsernameAuthenticationToken;

public class ExpiringUsernameAuthenticationTokenSerializer
        extends JsonSerializer<ExpiringUsernameAuthenticationToken> {
    @Override
    public void serialize(final ExpiringUsernameAuthenticationToken value, final JsonGenerator gen,
            final SerializerProvider serializers) throws IOException {
        // No start or end object is written here; serializeWithType wraps these fields in the
        // object that the type prefix opens.
        writeBoolean(gen, "authenticated", value.isAuthenticated());
        writeStringArray(gen, "authorities", value.getAuthorities(), a -> a.getAuthority());
        writeObject(gen, "principal", value.getPrincipal());
        writeSerializable(gen, "credentials", value.getCredentials());
        final Object details = value.getDetails();
        // This is an identity check, not equals. Details that are the principal object are not
        // written a second time, and the deserializer sets the principal as details.
        if (value.getPrincipal() != details) {
            writeObject(gen, "details", details);
        }
        final Date tokenExpiration = value.getTokenExpiration();
        // A null expiration leaves the field out, and the deserializer then passes null as the
        // expiration. A set expiration is stored as epoch milliseconds, so one second after the
        // epoch is written as 1000.
        if (tokenExpiration != null) {
            writeLong(gen, "tokenExpiration", tokenExpiration.getTime());
        }
    }

    @Override
    public void serializeWithType(final ExpiringUsernameAuthenticationToken value, final JsonGenerator gen,
            final SerializerProvider serializers, final TypeSerializer typeSer) throws IOException {
        // The prefix opens the object and writes the class-name property first; the suffix closes
        // the object after the fields.
        typeSer.writeTypePrefixForObject(value, gen);
        serialize(value, gen, serializers);
        typeSer.writeTypeSuffixForObject(value, gen);
    }
}
