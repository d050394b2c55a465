/*
 * Checks that the Redis server behind the session connection factory answers a PING, throwing when
 * it does not. Each check opens its own connection and closes it afterwards, and the bean exists
 * only under the production profile.
 */
package de.braretix.session;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.stereotype.Service;

@Service
@Profile("production")
@ParametersAreNonnullByDefault
public class RedisHealthService {

  public static class RedisHealthException extends RuntimeException {

    public RedisHealthException(final String message) {
      super(message);
    }

  }

  private final RedisConnectionFactory _redisConnectionFactory;

  @Autowired
  public RedisHealthService(
      @Qualifier("redisTomcatSessionClient") final RedisConnectionFactory redisConnectionFactory) {
    this._redisConnectionFactory = redisConnectionFactory;
  }

  public void checkHealth() throws DataAccessException, RedisHealthException {
    final RedisConnection connection = _redisConnectionFactory.getConnection();
    try {
      String result = connection.ping();
      // Any reply other than pong, in any letter case, counts as unhealthy and is reported with
      // the reply in the message.
      if (!result.equalsIgnoreCase("pong")) {
        throw new RedisHealthException("Unexpected ping result: " + result);
      }
    } finally {
      if (connection != null) {
        try {
          // A failure on close is swallowed so it cannot replace the ping result or an exception
          // already thrown from the try block.
          connection.close();
        } catch (DataAccessException e) {
          // errors while closing the connection are ignored
        }
      }
    }
  }
}
