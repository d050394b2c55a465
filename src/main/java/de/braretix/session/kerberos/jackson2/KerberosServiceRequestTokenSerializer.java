/*
 * Writes a KerberosServiceRequestToken as JSON fields: the authenticated flag, the authority
 * strings, the principal, the raw token bytes and, when they are a different object from the
 * principal, the details.
 */
package de.braretix.session.kerberos.jackson2;

import static de.braretix.jackson2.JsonSerdesUtil.writeBinary;
import static de.braretix.jackson2.JsonSerdesUtil.writeBoolean;
import static de.braretix.jackson2.JsonSerdesUtil.writeObject;
import static de.braretix.jackson2.JsonSerdesUtil.writeStringArray;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

import org.springframework.security.kerberos.authentication.KerberosServiceRequestToken;

public class KerberosServiceRequestTokenSerializer extends JsonSerializer<KerberosServiceRequestToken> {
    @Override
    public void serialize(final KerberosServiceRequestToken value, final JsonGenerator gen,
            final SerializerProvider serializers) throws IOException {
        // serialize writes fields only and never opens or closes the object. Those come from the
        // type prefix and suffix in serializeWithType, which Jackson uses because the mixin
        // declares type info.
        writeBoolean(gen, "authenticated", value.isAuthenticated());
        writeStringArray(gen, "authorities", value.getAuthorities(), a -> a.getAuthority());
        writeObject(gen, "principal", value.getPrincipal());
        writeBinary(gen, "token", value.getToken());
        final Object details = value.getDetails();
        // This is an identity check, not equals. Details that are the principal object are skipped
        // so the same object is not written twice. The deserializer then sets the principal as details.
        if (value.getPrincipal() != details) {
            writeObject(gen, "details", details);
        }
    }

    @Override
    public void serializeWithType(KerberosServiceRequestToken value, JsonGenerator gen, SerializerProvider serializers,
            TypeSerializer typeSer) throws IOException {
        // With the class-name type id written as a property, the prefix opens the object and
        // writes that id first, so Jackson can resolve the class on reading; the suffix closes the
        // object.
        typeSer.writeTypePrefixForObject(value, gen);
        serialize(value, gen, serializers);
        typeSer.writeTypeSuffixForObject(value, gen);
    }
}
