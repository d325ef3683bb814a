package com.mj.compareprice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.mj.compareprice.zxing.CaptureActivity;
import com.mj.compareprice.zxing.camera.CameraManager;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShopServer;

/** The phone, under Robolectric: run() is the README's start; the tests use the rest. */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	@Test
	public void run() throws Exception {
		ShopServer.start();
		prepare();
		Activity main = start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.mj.compareprice"));
		print(main.getWindow().getDecorView());
		main.findViewById(R.id.main_scan).performClick();
		CaptureActivity capture = (CaptureActivity) start(shadowOf(main).getNextStartedActivity());
		shadowOf(openCamera(capture)).invokePreviewCallback(frame(System.getProperty("barcode")));
		print(capture.getWindow().getDecorView());
		// Decoding runs on its own thread, so the test waits until the scan screen has started
		// MainActivity with the result and finished.
		await(capture::isFinishing);
		main = start(shadowOf(capture).getNextStartedActivity());
		// The dialog is fetched before waiting, while it still shows during lookUp's background
		// fetch.
		Dialog loading = ShadowDialog.getLatestDialog();
		print(loading.getWindow().getDecorView());
		await(() -> !loading.isShowing());
		print(main.getWindow().getDecorView());
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		System.out.println("== " + intent.getComponent().getShortClassName());
		// setup drives the activity through create, start and resume, so onCreate's work, such as
		// starting the lookup, has begun when this returns.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	private static void print(View view) {
		// Empty text views are skipped, so the output holds only lines with text, visited depth
		// first in layout order.
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Lets the beep load, and grants the camera. */
	public static void prepare() {
		// Robolectric's MediaPlayer needs media info for a data source before it can prepare; this
		// gives every source a 200 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/** Creates the preview surface, which Robolectric doesn't, and gives the app's camera. */
	public static Camera openCamera(CaptureActivity activity) {
		var holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
		}
		// CameraManager keeps its Camera private, so it is read by reflection; it is set only
		// after a surface callback has opened the driver.
		return ReflectionHelpers.getField(CameraManager.get(), "camera");
	}

	/** A 640x480 preview frame (NV21) showing the EAN-13 barcode. */
	public static byte[] frame(String text) throws Exception {
		BitMatrix barcode = new MultiFormatWriter().encode(text, BarcodeFormat.EAN_13, 320, 240);
		// The NV21 size for 640x480 is a 307200-byte Y plane plus a chroma plane half that size,
		// 460800 bytes in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// Every byte starts as a light grey of 200; only the Y plane is drawn on below, since that
		// plane is all the decoder reads.
		Arrays.fill(frame, (byte) 200);
		for (int y = 0; y < barcode.getHeight(); y++) {
			for (int x = 0; x < barcode.getWidth(); x++) {
				// The 320x240 barcode is centred in rows 120 to 359 and columns 160 to 479; dark
				// modules get 20 and light ones take frame[0], which is never overwritten and so
				// stays 200.
				frame[(120 + y) * 640 + 160 + x] = barcode.get(x, y) ? 20 : frame[0];
			}
		}
		return frame;
	}

	/** Runs the main looper until the condition holds, twenty seconds at most. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of 20 ms come to about twenty seconds, and each round runs the tasks
		// background threads posted to the main looper. On timeout it returns without failing, so
		// callers assert afterwards.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
