/*
 * Configures Spring Session to keep HTTP sessions in Redis through one Jedis connection factory.
 * Session attributes are written by a Jackson serializer whose ObjectMapper knows the Spring
 * Security types, the Kerberos and SAML tokens and this library's own user and token classes.
 * Spring Session picks up a serializer bean by the name springSessionDefaultRedisSerializer, so
 * that bean name has to stay as it is.
 */
package de.braretix.session.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.braretix.onx.security.model.ExternalLoginAuthenticationToken;
import de.braretix.onx.security.model.JustConnectUser;
import de.braretix.onx.security.model.jackson2.ExternalLoginAuthenticationTokenMixin;
import de.braretix.onx.security.model.jackson2.JustConnectUserMixin;
import de.braretix.onx.security.oauth.token.jackson2.OAuth2AuthenticationMixin;
import de.braretix.onx.security.oauth.token.jackson2.OAuth2RequestMixin;
import de.braretix.session.kerberos.jackson2.KerberosJackson2Module;
import de.braretix.session.saml.jackson2.SamlJackson2Module;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.security.jackson2.SecurityJackson2Modules;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.session.data.redis.config.annotation.web.http.EnableRedisHttpSession;

/**
 * Keeps the HTTP sessions in Redis, with the security objects stored as JSON. Spring Session's
 * springSessionRepositoryFilter picks up the cookieSerializer of {@link JucoSessionConfiguration}.
 */
@Configuration
@EnableRedisHttpSession
@ParametersAreNonnullByDefault
public class RedisSessionConfiguration {

  /**
   * The one Redis connection factory: Spring Session and RedisHealthService both use it.
   */
  @Nonnull
  @Bean(name = "redisTomcatSessionClient")
  public JedisConnectionFactory redisTomcatSessionClient(@Value("${redis.host:localhost}") final String host,
      @Value("${redis.port:6379}") final int port) {
    // Host and port must be set before the container initializes the factory, which happens after
    // this method returns. The defaults give localhost:6379.
    final JedisConnectionFactory connectionFactory = new JedisConnectionFactory();
    connectionFactory.setHostName(host);
    connectionFactory.setPort(port);
    return connectionFactory;
  }

  /**
   * Writes session attributes as JSON with their class. SecurityJackson2Modules also turns on the
   * default typing that JsonSerdesUtil.readObject relies on.
   */
  @Nonnull
  @Bean(name = "springSessionDefaultRedisSerializer")
  public RedisSerializer<Object> springSessionDefaultRedisSerializer() {
    final ObjectMapper objectMapper = new ObjectMapper();
    // Registers the Jackson modules of the Spring Security parts that the class loader can find.
    objectMapper.registerModules(SecurityJackson2Modules.getModules(getClass().getClassLoader()));
    // Adds the modules for the Kerberos and SAML tokens, which the tests read back both
    // authenticated and not.
    objectMapper.registerModules(new KerberosJackson2Module(), new SamlJackson2Module());
    // Each mix-in lends its Jackson annotations to one target class without changing that class.
    // This lets the user and token classes of this library and of OAuth2 be written and read as
    // JSON.
    objectMapper.addMixIn(JustConnectUser.class, JustConnectUserMixin.class);
    objectMapper.addMixIn(ExternalLoginAuthenticationToken.class, ExternalLoginAuthenticationTokenMixin.class);
    objectMapper.addMixIn(OAuth2Authentication.class, OAuth2AuthenticationMixin.class);
    objectMapper.addMixIn(OAuth2Request.class, OAuth2RequestMixin.class);
    // All modules and mix-ins are registered before the mapper is handed over here.
    return new GenericJackson2JsonRedisSerializer(objectMapper);
  }

}
