/*
 * Opens contact us from the welcome screen, checks the numbers and version it shows, dials, and
 * reports a failed request when the service is down.
 */
package com.welvevik.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ContactUsInMainActivityTest extends AppFlow {

	@Test
	public void showsTheNumberAndVersionAndDials() {
		MainActivity main = MainActivityTest.welcomeScreen();
		click(main, R.id.btn_contact_us);
		ContactUsInMainActivity contact = next(ContactUsInMainActivity.class);
		// The numbers arrive from the service, so the test waits until the field is filled.
		await(() -> shown(contact, R.id.text_call_num).length() > 0);
		assertEquals("+60 3-2201 5566", shown(contact, R.id.text_call_num));
		assertEquals("welvevik_care", shown(contact, R.id.text_wechat_num));
		assertEquals("Version: 1.0", shown(contact, R.id.text_version));
		click(contact, R.id.text_call_num);
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI drops the spaces and hyphens shown on screen: "+60 3-2201 5566" becomes
		// "tel:+60322015566".
		assertEquals("tel:+60322015566", dial.getDataString());

		serviceDown();
		// A fresh screen opened while the service is down must show the failure dialog.
		Robolectric.buildActivity(ContactUsInMainActivity.class).setup();
		assertRequestFailed();
	}
}
