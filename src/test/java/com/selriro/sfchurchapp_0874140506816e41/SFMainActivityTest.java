package com.selriro.sfchurchapp_0874140506816e41;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SFMainActivityTest {

	@Test
	public void freshInstallShowsSplashWithConnectingFooter() {
		SFMainActivity activity = Robolectric.setupActivity(SFMainActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.connecting_footer).getVisibility());
	}
}
