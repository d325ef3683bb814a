/*
 * Exercises the scan screen under Robolectric with the camera granted. It covers frame decoding,
 * the beep and vibration on a hit, the error toast for empty text, both ways back to MainActivity,
 * the inactivity timeout and the ad banner. Every exit must start MainActivity with
 * CaptureActivity.TAG as its "referer" extra and finish the scan screen, which assertStartsMain
 * checks.
 */
package com.mj.compareprice.zxing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.ViewGroup;

import com.baidu.appx.BDBannerAd;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.mj.compareprice.Phone;
import com.mj.compareprice.R;
import com.mj.compareprice.activity.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	private ActivityController<CaptureActivity> controller;
	private CaptureActivity activity;

	@Before
	public void setUp() {
		Phone.prepare();
		controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void aMissAsksForAnotherFrameAndAHitGoesToMainActivity() throws Exception {
		Camera camera = Phone.openCamera(activity);
		// An all-black frame holds no barcode, so the decoder reports a miss.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// The callback is cleared by hand so the await below sees only one set afresh by the
		// handler's request for the next frame.
		camera.setOneShotPreviewCallback(null);
		Phone.await(() -> ReflectionHelpers.getField(shadowOf(camera), "previewCallback") != null);
		// A miss starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(camera).invokePreviewCallback(Phone.frame("6901234500011"));
		Phone.await(activity::isFinishing);
		Intent intent = assertStartsMain();
		assertEquals("6901234500011", intent.getStringExtra("result"));
		assertEquals("EAN_13", intent.getStringExtra("format"));
		// A hit plays the beep and vibrates for 200 ms.
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "mediaPlayer")).isPlaying());
		assertEquals(200L, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
		controller.pause();
		// Pausing the screen has to release the camera.
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void anEmptyTextShowsScanError() {
		// handleDecode is called directly, which skips the camera and the decoder.
		activity.handleDecode(new Result("", null, null, BarcodeFormat.EAN_13));
		assertEquals(activity.getString(R.string.scan_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theBackImageAndTheBackKeyReturnToMain() {
		activity.findViewById(R.id.scan_back).performClick();
		assertStartsMain();
		// A new activity is built because the first one has already finished.
		activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		activity.onBackPressed();
		assertStartsMain();
	}

	@Test
	public void theScreenFinishesAfterFiveMinutesWithoutAScan() {
		// Four minutes of main-looper time leave the screen open; the fifth minute reaches the
		// timer's five-minute post.
		ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
		assertFalse(activity.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theAdBannerIsPlacedAndItsFailureLogged() {
		assertTrue(((ViewGroup) activity.findViewById(R.id.scan_appx_banner_container)).getChildAt(0) instanceof BDBannerAd);
		// The banner stub reports a load failure as soon as its listener is set, and the screen
		// logs it under its TAG.
		assertEquals("load failure", ShadowLog.getLogsForTag(CaptureActivity.TAG).get(0).msg);
	}

	private Intent assertStartsMain() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(CaptureActivity.TAG, intent.getStringExtra("referer"));
		assertTrue(activity.isFinishing());
		return intent;
	}
}
