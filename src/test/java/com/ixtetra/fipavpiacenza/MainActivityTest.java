package com.ixtetra.fipavpiacenza;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithFourTabs() {
		FipavMainActivity activity = Robolectric.buildActivity(FipavMainActivity.class).setup().get();
		assertEquals(4, activity.getSupportActionBar().getTabCount());
	}
}
