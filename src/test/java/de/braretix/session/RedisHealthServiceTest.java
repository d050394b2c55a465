package de.braretix.session;

import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.dao.DataAccessException;
import org.springframework.session.data.redis.config.ConfigureRedisAction;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Tests the Redis health check against a running and a missing server.
 */
public class RedisHealthServiceTest {

  @ClassRule
  public static final RedisTestServer REDIS = new RedisTestServer();

  /**
   * Lets the context start without a server: Spring Session skips its CONFIG call to Redis.
   */
  public static class NoRedisConfigureAction {

    @Bean
    public ConfigureRedisAction configureRedisAction() {
      return ConfigureRedisAction.NO_OP;
    }
  }

  @Test
  public void passesOnPong() {
    try (AnnotationConfigWebApplicationContext context = RedisTestServer.startContext(REDIS.getPort())) {
      context.getBean(RedisHealthService.class).checkHealth();
    }
  }

  @Test(expected = DataAccessException.class)
  public void throwsWhenNoServerAnswers() throws Exception {
    try (AnnotationConfigWebApplicationContext context =
        RedisTestServer.startContext(RedisTestServer.freePort(), NoRedisConfigureAction.class)) {
      context.getBean(RedisHealthService.class).checkHealth();
    }
  }
}
