package de.braretix.session.configuration;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.session.ExpiringSession;
import org.springframework.session.MapSessionRepository;
import org.springframework.session.web.http.CookieHttpSessionStrategy;
import org.springframework.session.web.http.CookieSerializer;
import org.springframework.session.web.http.DefaultCookieSerializer;
import org.springframework.session.web.http.SessionRepositoryFilter;
import org.springframework.web.filter.OncePerRequestFilter;

@Configuration
@ParametersAreNonnullByDefault
public class JucoSessionConfiguration {

  /**
   * Checked for every request the dispatching filter sees; a path such as /config/users matches,
   * while /api/users does not.
   */
  private static final AntPathRequestMatcher SUPEROPERTY_CONFIG_PATH = new AntPathRequestMatcher("/config/**");

  @Nonnull
  @Bean(name = "cookieSerializer")
  public CookieSerializer cookieSerializer() {
    final DefaultCookieSerializer cookieSerializer = new DefaultCookieSerializer();
    cookieSerializer.setCookieName("JUST_SESSION");
    cookieSerializer.setCookiePath("/");
    return cookieSerializer;
  }

  @Nonnull
  @Bean(name = "justSessionRepositoryFilter")
  public Filter justSessionRepositoryFilter(
      @Qualifier("springSessionRepositoryFilter") final Filter springSessionRepositoryFilter,
      final ServletContext servletContext) {
    // A separate cookie name keeps admin session ids apart from the JUST_SESSION cookie, although
    // both cookies are sent for every path under /.
    final DefaultCookieSerializer superopertyCookieSerializer = new DefaultCookieSerializer();
    superopertyCookieSerializer.setCookieName("JUST_ADMIN_SESSION");
    superopertyCookieSerializer.setCookiePath("/");
    final CookieHttpSessionStrategy superopertyHttpSessionStrategy = new CookieHttpSessionStrategy();
    superopertyHttpSessionStrategy.setCookieSerializer(superopertyCookieSerializer);
    // MapSessionRepository keeps these sessions in this process's memory only, so they are lost on
    // restart.
    final SessionRepositoryFilter<ExpiringSession> superopertySessionRepositoryFilter = new SessionRepositoryFilter<ExpiringSession>(
        new MapSessionRepository());
    // This filter is built by hand rather than as a bean, so its servlet context and strategy are
    // set here.
    superopertySessionRepositoryFilter.setServletContext(servletContext);
    superopertySessionRepositoryFilter.setHttpSessionStrategy(superopertyHttpSessionStrategy);
    return new OncePerRequestFilter() {

      // Picks one filter per request and runs the chain through it, so exactly one session
      // repository wraps each request.
      @Override
      protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
          final FilterChain filterChain) throws ServletException, IOException {

        (SUPEROPERTY_CONFIG_PATH.matches(request) ? superopertySessionRepositoryFilter
            : springSessionRepositoryFilter).doFilter(request, response, filterChain);
      }
    };
  }

}
