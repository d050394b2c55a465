/*
 * Holds the annotations that give ExpiringUsernameAuthenticationToken a class-name type property
 * and bind it to the custom serializer and deserializer; SamlJackson2Module applies them as a
 * mixin.
 */
package de.braretix.session.saml.jackson2;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY)
@JsonSerialize(using = ExpiringUsernameAuthenticationTokenSerializer.class)
@JsonDeserialize(using = ExpiringUsernameAuthenticationTokenDeserializer.class)
public abstract class ExpiringUsernameAuthenticationTokenMixin {
}
