package de.braretix.onx.security.model;

import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.security.core.CredentialsContainer;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The Class JustConnectUser.
 */
@ParametersAreNonnullByDefault
public class JustConnectUser implements UserDetails, CredentialsContainer {

	/**
	 * Changing this value makes previously Java-serialized instances unreadable.
	 */
	private static final long serialVersionUID = 5L;

	private final long _id;

	private final String _username;

	private final Collection<? extends GrantedAuthority> _authorities;

	private final boolean _accountNonExpired;

	private final boolean _accountNonLocked;

	private final boolean _credentialsNonExpired;

	private final boolean _enabled;

	/**
	 * The only mutable field; it is null after eraseCredentials or when built without a password.
	 */
	@Nullable
	private String _password;

	/**
	 * Instantiates a new just connect user.
	 *
	 * @param id
	 *            the id
	 * @param username
	 *            the username
	 * @param password
	 *            the password
	 * @param accountNonExpired
	 *            the account non expired
	 * @param accountNonLocked
	 *            the account non locked
	 * @param credentialsNonExpired
	 *            the credentials non expired
	 * @param enabled
	 *            the enabled
	 */
	public JustConnectUser(final long id, final String username, @Nullable final String password,
		final boolean accountNonExpired, final boolean accountNonLocked, final boolean credentialsNonExpired,
		final boolean enabled) {
		// This constructor always grants exactly one authority, "ROLE_USER".
		this(id, username, password, AuthorityUtils.createAuthorityList("ROLE_USER"), accountNonExpired,
			accountNonLocked, credentialsNonExpired, enabled);
	}

	/**
	 * Instantiates a new just connect user.
	 *
	 * @param id
	 *            the id
	 * @param username
	 *            the username
	 * @param password
	 *            the password
	 * @param authorities
	 *            the authorities
	 * @param accountNonExpired
	 *            the account non expired
	 * @param accountNonLocked
	 *            the account non locked
	 * @param credentialsNonExpired
	 *            the credentials non expired
	 * @param enabled
	 *            the enabled
	 */
	public JustConnectUser(final long id, final String username, @Nullable final String password,
		final Collection<? extends GrantedAuthority> authorities, final boolean accountNonExpired,
		final boolean accountNonLocked, final boolean credentialsNonExpired, final boolean enabled) {
		_id = id;
		_username = username;
		_password = password;
		// The collection is kept as passed in, so later changes by the caller show through
		// getAuthorities.
		_authorities = authorities;
		_accountNonExpired = accountNonExpired;
		_accountNonLocked = accountNonLocked;
		_credentialsNonExpired = credentialsNonExpired;
		_enabled = enabled;
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public long getId() {
		return _id;
	}

	/**
	 * Sets the password.
	 *
	 * @param password
	 *            the new password
	 */
	public void setPassword(@Nullable final String password) {
		_password = password;
	}

	@Override
	public void eraseCredentials() {
		// After this, getPassword returns null, and the serializer treats the password as absent.
		_password = null;
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		return _authorities;
	}

	@Override
	@Nullable
	public String getPassword() {
		return _password;
	}

	@Override
	public String getUsername() {
		return _username;
	}

	@Override
	public boolean isAccountNonExpired() {
		return _accountNonExpired;
	}

	@Override
	public boolean isAccountNonLocked() {
		return _accountNonLocked;
	}

	@Override
	public boolean isCredentialsNonExpired() {
		return _credentialsNonExpired;
	}

	@Override
	public boolean isEnabled() {
		return _enabled;
	}

	@Override
	public int hashCode() {
		// Must use the same fields as equals: only id and username count, so users differing only
		// in password, authorities or flags hash alike.
		return Objects.hash(_id, _username);
	}

	@Override
	public boolean equals(final Object obj) {
		// Password, authorities and status flags are ignored, so a locked and an unlocked user
		// with the same id and username are equal.
		return this == obj
			|| obj instanceof JustConnectUser && _id == ((JustConnectUser) obj)._id
				&& Objects.equals(_username, ((JustConnectUser) obj)._username);
	}

	/**
	 * The password is left out of this output on purpose, so the text can be logged without
	 * exposing it.
	 */
	@Override
	public String toString() {
		// @formatter:off
		return MoreObjects.toStringHelper(getClass())
			.add("id", _id)
			.add("username", getUsername())
			.add("authorities", getAuthorities())
			.add("accountNonExpired", isAccountNonExpired())
			.add("accountNonLocked", isAccountNonLocked())
			.add("credentialsNonExpired", isCredentialsNonExpired())
			.add("enabled", isEnabled())
			.toString();
		// @formatter:on
	}
}
