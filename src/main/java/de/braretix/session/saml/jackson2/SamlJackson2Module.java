/*
 * Registers a Jackson module, named after its class at version 1.0.0, that applies the SAML mixin
 * to ExpiringUsernameAuthenticationToken so the token uses the custom serializer, the custom
 * deserializer and a class type property.
 */
package de.braretix.session.saml.jackson2;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.springframework.security.providers.ExpiringUsernameAuthenticationToken;

public class SamlJackson2Module extends SimpleModule {
    public SamlJackson2Module() {
        super(SamlJackson2Module.class.getName(), new Version(1, 0, 0, null, null, null));
    }

    @Override
    public void setupModule(final SetupContext context) {
        context.setMixInAnnotations(ExpiringUsernameAuthenticationToken.class,
                                    ExpiringUsernameAuthenticationTokenMixin.class);
    }
}
