/*
 * Holds the single camera behind the scan screen as a process-wide instance: init must run before
 * get, and openDriver must run before startPreview or any frame request. openDriver opens the
 * camera only once and records its preview size; closeDriver stops the preview and releases the
 * camera, so a later openDriver opens a new one. Frames come through a one-shot callback, one per
 * request, so the caller asks again for each frame it wants.
 */
package com.mj.compareprice.zxing.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/** The scan screen's camera: preview on a surface, one frame at a time for the decoder. */
public final class CameraManager {

	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private Camera.Size previewSize;

	private CameraManager(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		cameraManager = new CameraManager(context);
	}

	public static CameraManager get() {
		return cameraManager;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			// This is read once per open; every frame is reported with this size, so it must match
			// the size the camera actually delivers.
			previewSize = camera.getParameters().getPreviewSize();
		}
		camera.setPreviewDisplay(holder);
	}

	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		// openDriver must have run first, because camera is null until then.
		camera.startPreview();
	}

	public void stopPreview() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
		}
	}

	/** Sends the next frame to the handler: arg1 and arg2 are its width and height, obj its bytes. */
	public void requestPreviewFrame(Handler handler, int what) {
		if (camera != null) {
			camera.setOneShotPreviewCallback((data, camera) ->
					handler.obtainMessage(what, previewSize.width, previewSize.height, data).sendToTarget());
		}
	}

	/** Where the viewfinder asks the user to hold the barcode: the screen's middle, in pixels. */
	public Rect getFramingRect() {
		DisplayMetrics screen = context.getResources().getDisplayMetrics();
		// For example, on a 1080x1920 screen this gives left 135, top 480, right 945 and bottom
		// 1440: the middle three quarters across and the middle half down.
		return new Rect(screen.widthPixels / 8, screen.heightPixels / 4, screen.widthPixels * 7 / 8, screen.heightPixels * 3 / 4);
	}
}
