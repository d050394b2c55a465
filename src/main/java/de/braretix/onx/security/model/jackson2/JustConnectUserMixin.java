package de.braretix.onx.security.model.jackson2;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * JustConnectUser class Mixin with Jackson annotations.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY)
@JsonSerialize(using = JustConnectUserSerializer.class)
@JsonDeserialize(using = JustConnectUserDeserializer.class)
public class JustConnectUserMixin {

}
