/*
 * Rebuilds an ExpiringUsernameAuthenticationToken from the JSON that
 * ExpiringUsernameAuthenticationTokenSerializer writes. The object is read into a tree and its
 * fields are looked up by name. The authenticated flag chooses between the constructor that takes
 * expiration and authorities and the one that takes only principal and credentials. Details are
 * then restored from their own field or from the principal. Helpers turn the epoch-millisecond
 * expiration into a Date and read credentials as a Java-serialized value, falling back to a
 * string.
 */
package de.braretix.session.saml.jackson2;

import static de.braretix.jackson2.JsonSerdesUtil.readBooleanNonnull;
import static de.braretix.jackson2.JsonSerdesUtil.readLong;
import static de.braretix.jackson2.JsonSerdesUtil.readObject;
import static de.braretix.jackson2.JsonSerdesUtil.readSerializable;
import static de.braretix.jackson2.JsonSerdesUtil.readSet;
import static de.braretix.jackson2.JsonSerdesUtil.readString;
import static de.braretix.jackson2.JsonSerdesUtil.readTree;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.providers.ExpiringUsernameAuthenticationToken;

@ParametersAreNonnullByDefault
public class ExpiringUsernameAuthenticationTokenDeserializer
        extends JsonDeserializer<ExpiringUsernameAuthenticationToken> {
    @Override
    public ExpiringUsernameAuthenticationToken deserialize(final JsonParser jp, final DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        final JsonNode jsonNode = readTree(jp);
        // In the authenticated branch the expiration is null when the serializer left
        // tokenExpiration out, and the authority strings become SimpleGrantedAuthority objects.
        // The unauthenticated branch ignores tokenExpiration and authorities even when they are
        // present.
        final ExpiringUsernameAuthenticationToken token =
                readBooleanNonnull(jsonNode, "authenticated")
                                                             ? new ExpiringUsernameAuthenticationToken(getDate(jsonNode,
                                                                                                               "tokenExpiration"),
                                                                                                       getUserOrString(jsonNode,
                                                                                                                       "principal",
                                                                                                                       jp),
                                                                                                       getCredentials(jsonNode,
                                                                                                                      "credentials"),
                                                                                                       readSet(jsonNode,
                                                                                                               "authorities",
                                                                                                               value -> new SimpleGrantedAuthority(readString(value))))
                                                             : new ExpiringUsernameAuthenticationToken(getUserOrString(jsonNode,
                                                                                                                       "principal",
                                                                                                                       jp),
                                                                                                       getCredentials(jsonNode,
                                                                                                                      "credentials"));
        // The serializer omits details that are the principal object itself. A missing field
        // therefore sets the restored principal as details.
        final Object details = jsonNode.has("details") ? getUserOrString(jsonNode, "details", jp)
                                                       : token.getPrincipal();
        // Setting details is skipped when the result is null, so a token with neither details nor
        // principal keeps whatever details the constructor gave it.
        if (details != null) {
            token.setDetails(details);
        }
        return token;
    }

    @CheckForNull
    private Date getDate(@Nullable final JsonNode jsonNode, final String fieldName) {
        // The serializer stores Date.getTime(), so for example 1000 becomes a Date one second
        // after the epoch. A missing field yields null rather than the epoch.
        final Long time = readLong(jsonNode, fieldName);
        return time != null
                            ? new Date(time.longValue())
                            : null;
    }

    /**
     * Reads the field as the object of the class that its type info names, for example a User, and
     * falls back to its string form. Returns null when neither yields a value.
     */
    @CheckForNull
    private Object getUserOrString(@Nullable final JsonNode jsonNode, final String fieldName, final JsonParser parser)
            throws IOException {
        // A typed object keeps its class; only a null from readObject falls back to the plain
        // string of the same field.
        final Object user = readObject(jsonNode, fieldName, parser);
        return user != null
                            ? user
                            : readString(jsonNode, fieldName);
    }

    @CheckForNull
    private Serializable getCredentials(@Nullable JsonNode jsonNode, String fieldName) throws IOException {
        // Credentials are written with writeSerializable. When their class cannot be loaded on
        // reading, the ClassNotFoundException is absorbed and the field's string form is returned
        // instead.
        try {
            return readSerializable(jsonNode, fieldName);
        } catch (ClassNotFoundException cnfe) {
            return readString(jsonNode, fieldName);
        }
    }

}
