/*
 * Jackson annotations for OAuth2Authentication: the class name is stored as a type property, and
 * the custom serializer and deserializer handle the fields.
 */
package de.braretix.onx.security.oauth.token.jackson2;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY)
@JsonSerialize(using = OAuth2AuthenticationSerializer.class)
@JsonDeserialize(using = OAuth2AuthenticationDeserializer.class)
public abstract class OAuth2AuthenticationMixin {
}
