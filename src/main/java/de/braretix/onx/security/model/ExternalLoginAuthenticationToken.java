package de.braretix.onx.security.model;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * The Class ExternalLoginAuthenticationToken: carries the token of an external login, with no
 * authorities and not authenticated.
 */
@ParametersAreNonnullByDefault
public class ExternalLoginAuthenticationToken extends AbstractAuthenticationToken {

	private static final long serialVersionUID = 1L;

	private final String _token;

	/**
	 * Instantiates a new external login authentication token.
	 *
	 * @param token
	 *            the token of the external login
	 */
	public ExternalLoginAuthenticationToken(final String token) {
		super(null);
		_token = token;
	}

	/**
	 * Gets the token.
	 *
	 * @return the token
	 */
	public String getToken() {
		return _token;
	}

	@Override
	public String getCredentials() {
		return _token;
	}

	@Override
	public String getPrincipal() {
		return _token;
	}

}
