/*
 * Starts an embedded Tomcat whose root web app runs the session library. A Spring context is built
 * from the two session configurations and the Redis health service, a filter hands every request
 * to the bean justSessionRepositoryFilter, and one servlet answers every path. The Spring context
 * is only refreshed when Tomcat starts, so the health check has to come after tomcat.start().
 */
import de.braretix.onx.security.model.ExternalLoginAuthenticationToken;
import de.braretix.session.RedisHealthService;
import de.braretix.session.configuration.JucoSessionConfiguration;
import de.braretix.session.configuration.RedisSessionConfiguration;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * Runs the library in an embedded Tomcat, as a web app does: the settings port (default 8080),
 * redis.host, redis.port and spring.profiles.active come from system properties. Started by
 * example/run.
 */
public class SessionExample {

  public static void main(final String[] args) throws Exception {
    final int port = Integer.getInteger("port", 8080);
    final Tomcat tomcat = new Tomcat();
    tomcat.setPort(port);
    // Each port gets its own base directory, for example target/tomcat.8080, so instances on
    // different ports keep separate Tomcat work files.
    tomcat.setBaseDir("target/tomcat." + port);
    // getConnector makes Tomcat create its default connector on the port set above, which is what
    // accepts the HTTP requests.
    tomcat.getConnector();
    final AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
    context.register(RedisSessionConfiguration.class, JucoSessionConfiguration.class, RedisHealthService.class);
    final Context webApp = tomcat.addContext("", null);
    // The initializer runs while the web app starts. The listener then refreshes the Spring
    // context, and the proxy looks up the bean justSessionRepositoryFilter in it by that name.
    webApp.addServletContainerInitializer((classes, servletContext) -> {
      servletContext.addListener(new ContextLoaderListener(context));
      servletContext.addFilter("justSessionRepositoryFilter", new DelegatingFilterProxy("justSessionRepositoryFilter"))
          .addMappingForUrlPatterns(null, false, "/*");
    }, null);
    Tomcat.addServlet(webApp, "session", new HttpServlet() {

      @Override
      protected void service(final HttpServletRequest request, final HttpServletResponse response)
          throws IOException {
        final HttpSession session = request.getSession();
        // The attribute is read before a new token is stored. So a request with ?token=abc prints
        // the earlier value (null the first time), and the next request in the same session prints
        // abc.
        final Object before = session.getAttribute("token");
        final String token = request.getParameter("token");
        if (token != null) {
          session.setAttribute("token", new ExternalLoginAuthenticationToken(token));
        }
        response.setContentType("text/plain");
        response.getWriter().println("session " + session.getId() + ", token " + (before == null ? null
            : ((ExternalLoginAuthenticationToken) before).getToken()));
      }
    });
    webApp.addServletMappingDecoded("/*", "session");
    tomcat.start();
    // The active profiles can come from the system property spring.profiles.active.
    if (context.getEnvironment().acceptsProfiles("production")) {
      try {
        context.getBean(RedisHealthService.class).checkHealth();
        System.out.println("Redis is healthy");
      } catch (RuntimeException e) {
        System.out.println("Redis is not healthy: " + e);
      }
    }
    System.out.println("Listening on http://localhost:" + port + "/");
    // Blocks main until Tomcat receives its shutdown command.
    tomcat.getServer().await();
  }
}
