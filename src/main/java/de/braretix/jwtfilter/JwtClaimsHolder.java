package de.braretix.jwtfilter;

import com.google.common.collect.ImmutableMap;

import java.time.Instant;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Holds the claims that go into a JWT.
 */
@ParametersAreNonnullByDefault
public interface JwtClaimsHolder {

	/**
	 * Gets the subject.
	 *
	 * @return the subject
	 */
	String getSubject();

	/**
	 * Gets the expiration time.
	 *
	 * @return the expiration time, or null for none
	 */
	@CheckForNull
	Instant getExpirationTime();

	/**
	 * Gets the custom jwt claims.
	 *
	 * @return the custom jwt claims
	 */
	ImmutableMap<String, Object> getCustomJwtClaims();
}
