/*
 * Full-screen barcode scanner with a banner ad. The camera is opened in initCamera, either
 * directly from onResume when the preview surface already exists or later from surfaceCreated;
 * hasSurface records which case applies. initCamera also creates the CaptureActivityHandler, which
 * onPause quits and nulls before closing the camera, so each resume starts a fresh handler.
 * handleDecode beeps, vibrates and forwards the text and format to MainActivity. Every exit path
 * starts MainActivity with a "referer" extra and finishes this activity.
 */
package com.mj.compareprice.zxing;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.appx.BDBannerAd;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.mj.compareprice.R;
import com.mj.compareprice.activity.MainActivity;
import com.mj.compareprice.zxing.camera.CameraManager;
import com.mj.compareprice.zxing.decoding.CaptureActivityHandler;
import com.mj.compareprice.zxing.decoding.InactivityTimer;
import com.mj.compareprice.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

/**
 * This activity opens the camera and scans barcodes. The decoded result is
 * passed on to MainActivity.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,View.OnClickListener{
	
	/**
	 * Package-private so BannerAdLogger can log under it; also sent as the "referer" extra.
	 */
	static final String TAG = CaptureActivity.class.getSimpleName();

	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; tells onResume whether the camera can
	 * open at once or must wait for the callback.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private ImageView backButton;
	private Intent intent;
	private BDBannerAd bannerAd;
	private RelativeLayout bannerContainer;
	/**
	 * Rewinds the beep after each play so the next start plays it from the beginning.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new RewindOnCompletionListener();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.activity_capture);

		// Must run before any CameraManager.get() call made in initCamera or onPause.
		CameraManager.init(getApplication());

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		backButton = (ImageView) findViewById(R.id.scan_back);
		backButton.setOnClickListener(this);
		
		//广告
		bannerAd = new BDBannerAd(this, "YOUR_APPX_API_KEY","YOUR_APPX_AD_ID");   
        //设置监听器  
        bannerAd.setAdListener(new BannerAdLogger()); 
        bannerContainer = (RelativeLayout) findViewById(R.id.scan_appx_banner_container);
        
        //将广告添加到容器中
        bannerContainer.addView(bannerAd); 
		
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);		
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// On first resume the surface is not ready, so this activity registers as its callback and
		// surfaceCreated opens the camera instead.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// Reset on every resume and handed unchanged to the handler created in initCamera.
		decodeFormats = null;
		characterSet = null;
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep is disabled in silent or vibrate ringer modes.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}

		// The player is built once and kept across pauses; it is released only in onDestroy.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(0.1f, 0.1f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is quit before the camera driver is closed.
		if (handler != null) {
			handler.quit();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}	

	@Override
	public void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * Beeps if enabled, vibrates for 200 ms, then either shows an error toast for empty text or
	 * opens MainActivity with "result" and "format" in a bundle. It finishes in both cases, so one
	 * scan ends the activity.
	 */
	public final void handleDecode(Result rawResult) {
		inactivityTimer.onActivity();
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(200L);
		}
		// 显示结果
		String scanContent = rawResult.getText();
		if (scanContent.equals("")) {
			Toast.makeText(this, R.string.scan_error, Toast.LENGTH_SHORT).show();
		} else {			
			intent = new Intent(this,MainActivity.class);
			intent.putExtra("referer", TAG);
			Bundle bundle = new Bundle();
			bundle.putString("result", rawResult.getText());  
			bundle.putString("format", rawResult.getBarcodeFormat().toString()); 
			intent.putExtras(bundle);
			startActivity(intent);		
		}
		finish();
	}

	/**
	 * If the camera fails to open, a toast is shown and no handler is created, so nothing is
	 * decoded until the next successful resume.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			Toast.makeText(this, R.string.no_camera, Toast.LENGTH_SHORT).show();
			return;
		} catch (RuntimeException e) {
			Toast.makeText(this, R.string.no_camera, Toast.LENGTH_SHORT).show();
			return;
		}
		// Guards against a second handler when both onResume and surfaceCreated reach this method
		// before a pause.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the camera only on the first creation; onResume handles later resumes once
		// hasSurface is true.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public final ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public final Handler getHandler() {
		return handler;
	}

	public final void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The back button and onBackPressed both return to MainActivity without any scan result.
		case R.id.scan_back:
			intent = new Intent(this,MainActivity.class);
			intent.putExtra("referer", TAG);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		intent = new Intent(this,MainActivity.class);
		intent.putExtra("referer", TAG);
		startActivity(intent);
		finish();
	}

}
