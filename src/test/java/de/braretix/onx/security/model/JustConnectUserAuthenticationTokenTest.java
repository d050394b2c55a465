/*
 * Checks how JustConnectUserAuthenticationToken derives its tenant id, subject, expiration, custom
 * claims and authenticated flag from a JustConnectUser and its constructor arguments.
 */
package de.braretix.onx.security.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;

import java.time.Instant;

import org.junit.Test;

/**
 * Tests the claims and the authentication state of JustConnectUserAuthenticationToken.
 */
public class JustConnectUserAuthenticationTokenTest {

	/**
	 * The user has id 42 and all four boolean flags true, which is the only combination that
	 * yields an authenticated token.
	 */
	private static final JustConnectUser USER = new JustConnectUser(42, "anna", "secret", true, true, true, true);

	@Test
	public void tenantIdClaimOnlyForAGivenTenant() {
		assertEquals("tenant", new JustConnectUserAuthenticationToken(USER, "tenant").getTenantId());
		// An empty tenant yields no custom claims at all, not a claim with an empty value.
		assertEquals(ImmutableMap.of(), new JustConnectUserAuthenticationToken(USER, "").getCustomJwtClaims());
		assertNull(new JustConnectUserAuthenticationToken(USER, null).getTenantId());
	}

	@Test
	public void subjectAndExpirationComeFromUserAndConstructor() {
		final Instant expiration = Instant.ofEpochSecond(1000);
		final JustConnectUserAuthenticationToken token =
			new JustConnectUserAuthenticationToken(USER, expiration, ImmutableMap.of("claim", 1));
		// The subject is built from the user id: 42 gives PROFILE,42.
		assertEquals("PROFILE,42", token.getSubject());
		assertEquals(expiration, token.getExpirationTime());
		assertEquals(ImmutableMap.of("claim", 1), token.getCustomJwtClaims());
	}

	@Test
	public void authenticatedOnlyWhenAllFourUserFlagsAreSet() {
		assertTrue(new JustConnectUserAuthenticationToken(USER, "tenant").isAuthenticated());
		// Without a user the token is never authenticated.
		assertFalse(new JustConnectUserAuthenticationToken(null, "tenant").isAuthenticated());
		// Each pass clears exactly one of the four flags. For example, off = 2 gives true, true,
		// false, true, and each of these cases must leave the token unauthenticated.
		for (int off = 0; off < 4; off++) {
			final JustConnectUser user = new JustConnectUser(42, "anna", null, off != 0, off != 1, off != 2, off != 3);
			assertFalse(new JustConnectUserAuthenticationToken(user, "tenant").isAuthenticated());
		}
	}
}
