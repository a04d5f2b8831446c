/*
 * Robolectric test that LoginActivity's sign-in button follows its two text fields: it stays
 * disabled while the password is empty or the name is blank, and becomes enabled once both hold
 * text.
 */
package com.sydarex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void signInIsEnabledOnlyWithNameAndPassword() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity activity = controller.get();
		EditText name = activity.findViewById(R.id.username);
		EditText password = activity.findViewById(R.id.password);
		Button signIn = activity.findViewById(R.id.email_sign_in_button);

		name.setText("alice");
		password.setText("");
		assertFalse(signIn.isEnabled());
		// A name of spaces alone counts as empty, so the button stays off even with a password
		// set.
		name.setText("  ");
		password.setText("secret");
		assertFalse(signIn.isEnabled());
		name.setText("alice");
		assertTrue(signIn.isEnabled());
		// Takes the activity through the rest of its lifecycle so nothing stays alive into the
		// next test.
		controller.pause().stop().destroy();
	}
}
