/*
 * Registers a Jackson module that attaches the Kerberos mixin to KerberosServiceRequestToken, so
 * the token's annotations select the custom serializer, the custom deserializer and a class-name
 * type property.
 */
package de.braretix.session.kerberos.jackson2;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.springframework.security.kerberos.authentication.KerberosServiceRequestToken;

public class KerberosJackson2Module extends SimpleModule {
    public KerberosJackson2Module() {
        super(KerberosJackson2Module.class.getName(), new Version(1, 0, 0, null, null, null));
    }

    @Override
    public void setupModule(final SetupContext context) {
        context.setMixInAnnotations(KerberosServiceRequestToken.class, KerberosServiceRequestTokenMixin.class);
    }
}
