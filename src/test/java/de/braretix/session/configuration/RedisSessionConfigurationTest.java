/*
 * Tests the Redis session store against a real redis-server that the class rule starts once for
 * the whole class. One Spring context, its session serializer and a raw Redis connection are
 * created in startContext and shared by every test. roundTrip writes an object, checks its class
 * name in the JSON and reads it back. The request helper sends a request through
 * justSessionRepositoryFilter, so the tests can look at the cookies it sets and at the keys it
 * writes to Redis.
 */
package de.braretix.session.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.hamcrest.CoreMatchers.containsString;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.security.model.ExternalLoginAuthenticationToken;
import de.braretix.onx.security.model.JustConnectUser;
import de.braretix.session.RedisTestServer;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.kerberos.authentication.KerberosServiceRequestToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.providers.ExpiringUsernameAuthenticationToken;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Tests the session store: the JSON of the security objects and the two sessions of
 * justSessionRepositoryFilter.
 */
public class RedisSessionConfigurationTest {

  /**
   * In JUnit 4 a class rule wraps BeforeClass and AfterClass. The server is therefore running
   * before startContext asks for its port, and it stops only after closeContext.
   */
  @ClassRule
  public static final RedisTestServer REDIS = new RedisTestServer();

  /**
   * A single ROLE_USER authority, compared by equality after reading back.
   */
  private static final List<GrantedAuthority> AUTHORITIES = AuthorityUtils.createAuthorityList("ROLE_USER");

  /**
   * Arrays have no value equality, so the ticket is compared with assertArrayEquals.
   */
  private static final byte[] TICKET = { 1, 2, 3 };

  private static final WebAuthenticationDetails DETAILS = new WebAuthenticationDetails(new MockHttpServletRequest());

  private static AnnotationConfigWebApplicationContext _context;

  private static RedisSerializer<Object> _serializer;

  private static RedisConnection _redis;

  @BeforeClass
  @SuppressWarnings("unchecked")
  public static void startContext() {
    // Starts the context under the production profile, with redis.host and redis.port pointing at
    // the test server.
    _context = RedisTestServer.startContext(REDIS.getPort());
    // The bean is looked up by its name, and the raw RedisSerializer type needs the unchecked
    // suppression.
    _serializer = _context.getBean("springSessionDefaultRedisSerializer", RedisSerializer.class);
    // The raw connection reads hashes and counts keys directly, without going through Spring
    // Session.
    _redis = _context.getBean(RedisConnectionFactory.class).getConnection();
  }

  @AfterClass
  public static void closeContext() {
    // The connection is closed before the context destroys the factory that made it.
    _redis.close();
    _context.close();
  }

  /**
   * Writes the object as the session store does, checks its class in the JSON and reads it back.
   */
  @SuppressWarnings("unchecked")
  private static <T> T roundTrip(final T value) {
    final byte[] json = _serializer.serialize(value);
    // The JSON must carry the exact runtime class, for example
    // "@class":"de.braretix.onx.security.model.ExternalLoginAuthenticationToken", since reading
    // relies on it.
    assertThat(new String(json, StandardCharsets.UTF_8), containsString(
        "\"@class\":\"" + value.getClass().getName() + "\""));
    return (T) _serializer.deserialize(json);
  }

  @Test
  public void justConnectUserKeepsNoPasswordAfterEraseCredentials() {
    // Flags are true, false, true, true. The password is erased before writing, so the stored JSON
    // has none.
    final JustConnectUser user = new JustConnectUser(1, "anna", "secret", AUTHORITIES, true, false, true, true);
    user.eraseCredentials();
    final JustConnectUser read = roundTrip(user);
    // equals compares only id and username, so toString is used to compare the other fields too.
    assertEquals(user.toString(), read.toString());
    assertNull(read.getPassword());
  }

  @Test
  public void justConnectUserWithoutUsernameFails() {
    try {
      // Hand-written JSON with every field but username. Reading it must fail, and fail() is
      // reached only if it does not.
      _serializer.deserialize(("{\"@class\":\"" + JustConnectUser.class.getName() + "\",\"id\":1,"
          + "\"accountNonExpired\":true,\"accountNonLocked\":true,\"credentialsNonExpired\":true,"
          + "\"enabled\":true,\"authorities\":[]}").getBytes(StandardCharsets.UTF_8));
      fail();
    } catch (SerializationException e) {
      // The serializer wraps the Jackson error, and its message names the missing field.
      assertThat(e.getMessage(), containsString("deserializer expected string value on field username"));
    }
  }

  @Test
  public void externalLoginTokenKeepsItsToken() {
    assertEquals("abc", roundTrip(new ExternalLoginAuthenticationToken("abc")).getToken());
  }

  @Test
  public void oauth2AuthenticationKeepsRequestAndUserAuthentication() {
    // The last argument holds the extensions, here nonce = 7, which must survive the round trip
    // with the client id, scopes, resource ids, redirect URI and response types.
    final OAuth2Request request = new OAuth2Request(ImmutableMap.of("grant_type", "password"), "client",
        AUTHORITIES, true, ImmutableSet.of("read"), ImmutableSet.of("api"), "http://localhost/back",
        ImmutableSet.of("code"), ImmutableMap.of("nonce", 7));
    final OAuth2Authentication authentication = new OAuth2Authentication(request,
        new UsernamePasswordAuthenticationToken(new JustConnectUser(1, "anna", null, true, true, true, true), null,
            AUTHORITIES));
    final OAuth2Authentication read = roundTrip(authentication);
    assertEquals(request, read.getOAuth2Request());
    // assertEquals boxes 7 as an Integer, so this fails if the number is read back as a Long.
    assertEquals(7, read.getOAuth2Request().getExtensions().get("nonce"));
    // Token equality covers principal, credentials, authorities and the authenticated flag.
    assertEquals(authentication.getUserAuthentication(), read.getUserAuthentication());
  }

  @Test
  public void kerberosTokenAuthenticatedAndNot() {
    final User user = new User("anna", "", AUTHORITIES);
    // The four-argument constructor makes an authenticated token. The one-argument form below
    // makes an unauthenticated one, and both must round-trip.
    final KerberosServiceRequestToken token = new KerberosServiceRequestToken(user, null, AUTHORITIES, TICKET);
    token.setDetails(DETAILS);
    final KerberosServiceRequestToken read = roundTrip(token);
    assertEquals(DETAILS, read.getDetails());
    assertTrue(read.isAuthenticated());
    assertEquals(user, read.getPrincipal());
    assertEquals(AUTHORITIES, read.getAuthorities());
    assertArrayEquals(TICKET, read.getToken());
    final KerberosServiceRequestToken unauthenticated = roundTrip(new KerberosServiceRequestToken(TICKET));
    assertFalse(unauthenticated.isAuthenticated());
    assertArrayEquals(TICKET, unauthenticated.getToken());
  }

  @Test
  public void samlTokenAuthenticatedAndNot() {
    // Expires one hour ahead (3,600,000 ms). Date equality is exact to the millisecond, so the
    // JSON must keep milliseconds.
    final Date expiration = new Date(System.currentTimeMillis() + 3_600_000);
    final ExpiringUsernameAuthenticationToken token = new ExpiringUsernameAuthenticationToken(expiration, "anna",
        "credentials", AUTHORITIES);
    token.setDetails(DETAILS);
    final ExpiringUsernameAuthenticationToken read = roundTrip(token);
    assertEquals(DETAILS, read.getDetails());
    assertTrue(read.isAuthenticated());
    assertEquals(expiration, read.getTokenExpiration());
    assertEquals("anna", read.getPrincipal());
    assertEquals("credentials", read.getCredentials());
    assertEquals(AUTHORITIES, read.getAuthorities());
    // The two-argument constructor gives an unauthenticated token.
    final ExpiringUsernameAuthenticationToken unauthenticated = roundTrip(new ExpiringUsernameAuthenticationToken(
        "anna", "credentials"));
    assertFalse(unauthenticated.isAuthenticated());
    assertEquals("anna", unauthenticated.getPrincipal());
  }

  @Test
  public void samlCredentialsOfAClassOutsideTheSerializableListAreNotRead() {
    try {
      // The credentials are a JustConnectUser. Writing succeeds, and only reading must reject it
      // with a SerializationException.
      _serializer.deserialize(_serializer.serialize(new ExpiringUsernameAuthenticationToken("anna",
          new JustConnectUser(1, "anna", null, true, true, true, true))));
      fail();
    } catch (SerializationException e) {
      assertThat(e.getMessage(), containsString("class not allowed in serialized field"));
    }
  }

  /**
   * Sends a request through justSessionRepositoryFilter that creates a session and stores a token
   * in it.
   */
  private static MockHttpServletResponse request(final String path) throws Exception {
    // The servlet path is set to the same value as the URI, because the filter sees /app and
    // /config/x below as different kinds of session.
    final MockHttpServletRequest request = new MockHttpServletRequest(_context.getServletContext(), "GET", path);
    request.setServletPath(path);
    final MockHttpServletResponse response = new MockHttpServletResponse();
    // The filter is taken from the context by bean name. Its chain is replaced by a step that
    // creates the session and stores a token, so there is always something to keep.
    _context.getBean("justSessionRepositoryFilter", Filter.class).doFilter(request, response,
        new MockFilterChain() {

          @Override
          public void doFilter(final ServletRequest req, final ServletResponse res) {
            ((HttpServletRequest) req).getSession().setAttribute("token", new ExternalLoginAuthenticationToken("abc"));
          }
        });
    return response;
  }

  @Test
  public void appSessionIsKeptInRedisAsJson() throws Exception {
    final MockHttpServletResponse response = request("/app");
    // The app session must come with a JUST_SESSION cookie for the whole site, path "/".
    assertNotNull(response.getCookie("JUST_SESSION"));
    assertEquals("/", response.getCookie("JUST_SESSION").getPath());
    // The cookie value is used as the session id in the Spring Session key
    // spring:session:sessions:<id>. The attribute token is read from the hash field
    // sessionAttr:token.
    final byte[] token = _redis.hGet(("spring:session:sessions:" + response.getCookie("JUST_SESSION").getValue())
        .getBytes(StandardCharsets.UTF_8), "sessionAttr:token".getBytes(StandardCharsets.UTF_8));
    assertThat(new String(token, StandardCharsets.UTF_8), containsString(
        "\"@class\":\"" + ExternalLoginAuthenticationToken.class.getName()));
  }

  @Test
  public void configSessionStaysOutOfRedis() throws Exception {
    // Keys are counted before and after this test's own request. The tests run one at a time, so
    // no other test changes the count in between.
    final Long keys = _redis.dbSize();
    final MockHttpServletResponse response = request("/config/x");
    // A /config path gets the JUST_ADMIN_SESSION cookie instead of JUST_SESSION, and adds no key
    // to Redis.
    assertNotNull(response.getCookie("JUST_ADMIN_SESSION"));
    assertNull(response.getCookie("JUST_SESSION"));
    assertEquals(keys, _redis.dbSize());
  }
}
