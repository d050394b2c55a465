/*
 * Jackson annotations for OAuth2Request: the class name is stored as a type property, and the
 * custom serializer and deserializer handle the fields.
 */
package de.braretix.onx.security.oauth.token.jackson2;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY)
@JsonSerialize(using = OAuth2RequestSerializer.class)
@JsonDeserialize(using = OAuth2RequestDeserializer.class)
public abstract class OAuth2RequestMixin {
}
