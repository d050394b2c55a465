package de.braretix.onx.security.model.jackson2;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * The Class ExternalLoginAuthenticationTokenMixin.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY)
@JsonSerialize(using = ExternalLoginAuthenticationTokenSerializer.class)
@JsonDeserialize(using = ExternalLoginAuthenticationTokenDeserializer.class)
public abstract class ExternalLoginAuthenticationTokenMixin {

	// empty
}
