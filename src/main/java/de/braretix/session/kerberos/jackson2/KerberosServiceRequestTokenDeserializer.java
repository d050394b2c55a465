/*
 * Rebuilds a KerberosServiceRequestToken from the JSON object that
 * KerberosServiceRequestTokenSerializer writes. The whole object is first read into a tree, so
 * fields are looked up by name and their order does not matter. The authenticated flag picks the
 * constructor. Details are then restored either from their own field or from the principal.
 */
package de.braretix.session.kerberos.jackson2;

import static de.braretix.jackson2.JsonSerdesUtil.readBinaryNonnull;
import static de.braretix.jackson2.JsonSerdesUtil.readBooleanNonnull;
import static de.braretix.jackson2.JsonSerdesUtil.readObject;
import static de.braretix.jackson2.JsonSerdesUtil.readSet;
import static de.braretix.jackson2.JsonSerdesUtil.readString;
import static de.braretix.jackson2.JsonSerdesUtil.readTree;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.kerberos.authentication.KerberosServiceRequestToken;

@ParametersAreNonnullByDefault
public class KerberosServiceRequestTokenDeserializer extends JsonDeserializer<KerberosServiceRequestToken> {

    @Override
    public KerberosServiceRequestToken deserialize(final JsonParser jp, final DeserializationContext ctxt)
            throws IOException {
        // A null tree is turned into an IOException instead of a token with no fields.
        final JsonNode jsonNode = readTree(jp);
        if (jsonNode == null) {
            throw new IOException("Could not deserialize Kerberos request token. JSON is null.");
        }
        // An authenticated token is rebuilt from the principal, the authorities and the raw token
        // bytes. The ticket validation argument is passed as null because it is not part of the
        // JSON. Each authorities entry becomes a SimpleGrantedAuthority built from its string,
        // matching the strings the serializer writes. A false flag uses the constructor that takes
        // only the token bytes, so any principal and authorities in the JSON are ignored.
        final KerberosServiceRequestToken result =
                readBooleanNonnull(jsonNode, "authenticated")
                                                              ? new KerberosServiceRequestToken(getUserOrString(jsonNode,
                                                                                                                "principal",
                                                                                                                jp),
                                                                                                null,
                                                                                                readSet(jsonNode,
                                                                                                        "authorities",
                                                                                                        value -> new SimpleGrantedAuthority(readString(value))),
                                                                                                readBinaryNonnull(jsonNode,
                                                                                                                  "token"))
                                                              : new KerberosServiceRequestToken(readBinaryNonnull(jsonNode,
                                                                                                                  "token"));
        // The serializer omits details when they are the principal object itself. A missing field
        // therefore sets the restored principal as details.
        final Object details = jsonNode.has("details") ? getUserOrString(jsonNode, "details", jp)
                                                       : result.getPrincipal();
        // When details and principal are both absent, the details stay unset instead of being set
        // to null.
        if (details != null) {
            result.setDetails(details);
        }
        return result;
    }

    /**
     * Reads the field as the object of the class that its type info names, for example a User, and
     * falls back to its string form. Returns null when neither yields a value.
     */
    @CheckForNull
    private Object getUserOrString(final JsonNode jsonNode, final String fieldName, final JsonParser parser)
            throws IOException {
        // readObject is tried first so that a typed object keeps its class; the plain string is
        // read only when readObject yields null.
        final Object user = readObject(jsonNode, fieldName, parser);
        return user != null
                            ? user
                            : readString(jsonNode, fieldName);
    }

}
