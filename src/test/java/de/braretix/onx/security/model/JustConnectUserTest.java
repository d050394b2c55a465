/*
 * Checks that JustConnectUser equality ignores password and flags, and that the password never
 * shows in toString and is gone after eraseCredentials.
 */
package de.braretix.onx.security.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Tests the JustConnectUser model: equality by id and username, erased and hidden password.
 */
public class JustConnectUserTest {

	@Test
	public void equalsAndHashCodeUseIdAndUsernameOnly() {
		final JustConnectUser user = new JustConnectUser(1, "anna", "secret", true, true, true, true);
		// Differs in password and in two flags, yet must equal user and share its hash code.
		final JustConnectUser locked = new JustConnectUser(1, "anna", null, true, false, true, false);
		assertEquals(user, locked);
		assertEquals(user.hashCode(), locked.hashCode());
		// Changing only the id, or only the username, breaks equality.
		assertNotEquals(user, new JustConnectUser(2, "anna", "secret", true, true, true, true));
		assertNotEquals(user, new JustConnectUser(1, "bert", "secret", true, true, true, true));
	}

	@Test
	public void eraseCredentialsDropsThePasswordAndToStringNeverShowsIt() {
		final JustConnectUser user = new JustConnectUser(1, "anna", "secret", true, true, true, true);
		// The check runs while the password is still set, so toString itself has to leave it out.
		assertFalse(user.toString().contains("secret"));
		user.eraseCredentials();
		assertNull(user.getPassword());
	}
}
