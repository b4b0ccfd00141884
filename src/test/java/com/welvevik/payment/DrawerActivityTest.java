package com.welvevik.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerActivityTest {

	@Test
	public void opensOnTheGameScreenWithTheMenu() {
		DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
		ListView menu = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals(6, menu.getAdapter().getCount());
		assertEquals("Game", menu.getAdapter().getItem(0));
		assertNotNull(activity.findViewById(R.id.btn_play1));
	}
}
