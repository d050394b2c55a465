package de.braretix.onx.security.model;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.jwtfilter.JwtClaimsHolder;

import java.time.Instant;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * The Class JustConnectUserAuthenticationToken.
 */
@ParametersAreNonnullByDefault
public class JustConnectUserAuthenticationToken extends AbstractAuthenticationToken implements JwtClaimsHolder {

	private static final long serialVersionUID = 1L;

	private final JustConnectUser _user;

	private final ImmutableMap<String, Object> _customJwtClaims;

	private final Instant _expirationTime;

	/**
	 * Instantiates a new just connect user authentication token.
	 *
	 * @param user
	 *            the user
	 * @param tenantId
	 *            the tenant id
	 */
	public JustConnectUserAuthenticationToken(@Nullable final JustConnectUser user, @Nullable final String tenantId) {
		// A null or empty tenantId adds no claim, so getTenantId then returns null.
		this(user, null, Strings.isNullOrEmpty(tenantId) ? ImmutableMap.of() : ImmutableMap.of("tenantId", tenantId));
	}

	/**
	 * Instantiates a new just connect user authentication token.
	 *
	 * @param user
	 *            the user
	 * @param expirationTime
	 *            the expiration time
	 * @param customJwtClaims
	 *            the custom jwt claims
	 */
	public JustConnectUserAuthenticationToken(@Nullable final JustConnectUser user,
		@Nullable final Instant expirationTime,
		final ImmutableMap<String, Object> customJwtClaims) {
		// A null user yields a token with no authorities.
		super(user != null ? user.getAuthorities() : ImmutableSet.of());
		_user = user;
		_expirationTime = expirationTime;
		_customJwtClaims = customJwtClaims;
	}

	@Override
	@Nullable
	public String getCredentials() {
		// Always null; this token carries no credentials of its own.
		return null;
	}

	@Override
	public JustConnectUser getPrincipal() {
		return _user;
	}

	/**
	 * Gets the custom jwt claims.
	 *
	 * @return the custom jwt claims
	 */
	public ImmutableMap<String, Object> getCustomJwtClaims() {
		return _customJwtClaims;
	}

	/**
	 * Gets the subject.
	 *
	 * @return the subject
	 */
	public String getSubject() {
		// Requires a non-null user; for example, id 42 gives "PROFILE,42".
		return "PROFILE," + _user.getId();
	}

	/**
	 * Gets the tenant id.
	 *
	 * @return the tenant id
	 */
	@CheckForNull
	public String getTenantId() {
		// The cast requires the "tenantId" claim to be a String; the three-argument constructor
		// accepts any value there.
		return (String) _customJwtClaims.get("tenantId");
	}

	@Override
	public boolean isAuthenticated() {
		// Derived only from the user's flags, so a flag set through the inherited setAuthenticated
		// has no effect here.
		return _user != null && _user.isAccountNonExpired() && _user.isAccountNonLocked()
			&& _user.isEnabled() && _user.isCredentialsNonExpired();
	}

	/**
	 * Expiration time.
	 *
	 * @return the instant
	 */
	@CheckForNull
	public Instant getExpirationTime() {
		return _expirationTime;
	}

}
