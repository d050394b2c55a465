/*
 * Carries the annotations that make Jackson write a class-name type property for
 * KerberosServiceRequestToken and route the token through the custom serializer and deserializer.
 */
package de.braretix.session.kerberos.jackson2;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY)
@JsonSerialize(using = KerberosServiceRequestTokenSerializer.class)
@JsonDeserialize(using = KerberosServiceRequestTokenDeserializer.class)
public abstract class KerberosServiceRequestTokenMixin {
}
