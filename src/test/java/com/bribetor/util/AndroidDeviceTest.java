/*
 * Checks AndroidDevice's size helpers against Robolectric's display at hdpi, first with the
 * default display and then after the shadow display shrinks to 320x480 pixels. The assertions pin
 * how metrics, physical metrics, dip/pixel conversion, the scaling flag and the decor height each
 * respond when the display's own size no longer matches the configuration.
 */
package com.bribetor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.bribetor.phone.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(AppTestRunner.class)
public class AndroidDeviceTest {

	/** A 480x720 screen at 240 dpi, then one 320 pixels wide at 240 dpi, where dip and pixel sizes are scaled. */
	@Test
	@Config(qualifiers = "w320dp-h480dp-hdpi")
	public void metricsAndDipPixels() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals(720, AndroidDevice.getMetrics(ctx).getMetricsX());
		assertEquals(1080, AndroidDevice.getMetrics(ctx).getMetricsY());
		assertEquals(480, AndroidDevice.getPhysicalMetrics(ctx).getMetricsX());
		assertEquals(720, AndroidDevice.getPhysicalMetrics(ctx).getMetricsY());
		assertEquals(15, AndroidDevice.getDipFromPix(10, ctx));
		assertEquals(15, AndroidDevice.getPixFromDip(15, ctx));
		assertFalse(AndroidDevice.isMetricsScalar(ctx));
		assertEquals(38, AndroidDevice.getDocorHeight(ctx));

		// Only the default display's width and height change here. The qualifiers stay, so
		// getPhysicalMetrics still returns 480x720 while the conversions, the scaling flag and the
		// decor height follow the smaller display.
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setWidth(320);
		display.setHeight(480);
		assertEquals(480, AndroidDevice.getPhysicalMetrics(ctx).getMetricsX());
		assertEquals(720, AndroidDevice.getPhysicalMetrics(ctx).getMetricsY());
		assertTrue(AndroidDevice.isMetricsScalar(ctx));
		assertEquals(10, AndroidDevice.getDipFromPix(10, ctx));
		assertEquals(10, AndroidDevice.getPixFromDip(15, ctx));
		assertEquals(25, AndroidDevice.getDocorHeight(ctx));
	}
}
