package de.braretix.session;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.rules.ExternalResource;
import org.springframework.mock.env.MockPropertySource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import de.braretix.session.configuration.JucoSessionConfiguration;
import de.braretix.session.configuration.RedisSessionConfiguration;

/**
 * Runs Debian's redis-server on a free port of 127.0.0.1 for the tests of one class.
 */
public class RedisTestServer extends ExternalResource {

  private Process _process;

  private int _port;

  public int getPort() {
    return _port;
  }

  /**
   * Starts the library's configurations as a web app does, under the production profile, with the
   * settings redis.host and redis.port pointing at the given port.
   */
  public static AnnotationConfigWebApplicationContext startContext(final int port, final Class<?>... more) {
    final AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
    context.setServletContext(new MockServletContext());
    context.getEnvironment().setActiveProfiles("production");
    context.getEnvironment().getPropertySources().addFirst(
        new MockPropertySource().withProperty("redis.host", "127.0.0.1").withProperty("redis.port", port));
    context.register(RedisSessionConfiguration.class, JucoSessionConfiguration.class, RedisHealthService.class);
    if (more.length > 0) {
      context.register(more);
    }
    context.refresh();
    return context;
  }

  /**
   * Free port on 127.0.0.1 with no server behind it.
   */
  public static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Override
  protected void before() throws Throwable {
    _port = freePort();
    _process = new ProcessBuilder("redis-server", "--port", String.valueOf(_port), "--bind", "127.0.0.1",
        "--save", "", "--appendonly", "no").inheritIO().start();
    for (int i = 0; i < 100; i++) {
      try (Socket socket = new Socket("127.0.0.1", _port)) {
        return;
      } catch (IOException notYet) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("redis-server did not start on port " + _port);
  }

  @Override
  protected void after() {
    _process.destroy();
  }
}
