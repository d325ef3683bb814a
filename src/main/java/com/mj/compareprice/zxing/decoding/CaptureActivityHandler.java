/*
 * Drives decoding for the scan screen across two threads: camera frames go to the "decode"
 * HandlerThread, and each frame's result comes back to this handler on the main thread. The
 * constructor starts the preview and asks for the first frame; a miss makes handleMessage ask for
 * the next one. A hit goes to the activity and ends the loop, since no further frame is requested.
 * The camera must already be open through CameraManager before this is built. quit stops the
 * preview and the thread, then drops pending results.
 */
package com.mj.compareprice.zxing.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.mj.compareprice.zxing.CaptureActivity;
import com.mj.compareprice.zxing.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/** Starts the preview and has a decode thread read one frame at a time until a barcode is found. */
public final class CaptureActivityHandler extends Handler {

	private static final int DECODE = 1;

	private final CaptureActivity activity;
	private final MultiFormatReader reader = new MultiFormatReader();
	private final HandlerThread decodeThread = new HandlerThread("decode");
	private final Handler decodeHandler;

	public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		// Binding to the main looper makes handleDecode run on the UI thread whichever thread
		// builds this handler.
		super(Looper.getMainLooper());
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		if (decodeFormats != null) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		decodeThread.start();
		// A HandlerThread has a looper only after start, so start has to come first.
		decodeHandler = new Handler(decodeThread.getLooper(), this::decode);
		CameraManager.get().startPreview();
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		activity.drawViewfinder();
	}

	/** On the decode thread: reports the frame's result to the main thread, null for a miss. */
	private boolean decode(Message frame) {
		Result result = null;
		try {
			// The bytes are read as an arg1-by-arg2 luminance plane covering the whole frame from
			// the top-left corner, not mirrored; only the first width*height bytes are used, which
			// is the Y plane of NV21.
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource((byte[]) frame.obj, frame.arg1, frame.arg2, 0, 0, frame.arg1, frame.arg2, false))));
		} catch (ReaderException e) {
			// No barcode in this frame.
		} finally {
			// The reader is reset after every attempt, hit or miss, so no state from
			// decodeWithState carries into the next frame.
			reader.reset();
		}
		// A null obj is the miss signal that handleMessage tests for.
		obtainMessage(DECODE, result).sendToTarget();
		return true;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.obj != null) {
			activity.handleDecode((Result) message.obj);
		} else {
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		}
	}

	public void quit() {
		CameraManager.get().stopPreview();
		decodeThread.quit();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Results already posted are removed, so none reaches the activity after quit.
		removeMessages(DECODE);
	}
}
