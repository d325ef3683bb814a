/*
 * Listens for banner ad callbacks from the ad SDK shown on the scan screen and writes one log line
 * per event. No callback changes state or touches the UI.
 */
package com.mj.compareprice.zxing;

import android.util.Log;

import com.baidu.appx.BDBannerAd;

/**
 * Only logs ad events, all at error level under CaptureActivity's tag.
 */
final class BannerAdLogger implements BDBannerAd.BannerAdListener {

	@Override
	public void onAdvertisementDataDidLoadFailure() {
		Log.e(CaptureActivity.TAG, "load failure");
	}

	@Override
	public void onAdvertisementDataDidLoadSuccess() {
		Log.e(CaptureActivity.TAG, "load success");
	}

	@Override
	public void onAdvertisementViewDidClick() {
		Log.e(CaptureActivity.TAG, "on click");
	}

	@Override
	public void onAdvertisementViewDidShow() {
		Log.e(CaptureActivity.TAG, "on show");
	}

	@Override
	public void onAdvertisementViewWillStartNewIntent() {
		// Fired before the ad opens a new Intent, so it is logged as leaving the app.
		Log.e(CaptureActivity.TAG, "leave app");
	}

}
