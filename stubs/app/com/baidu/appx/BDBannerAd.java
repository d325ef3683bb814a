// Stand-in for the AppX ad SDK's banner (an ad service, not rebuilt): a plain empty View. There is no
// ad service here, so it tells its listener that loading failed.
package com.baidu.appx;

import android.app.Activity;
import android.view.View;

public class BDBannerAd extends View {

	public interface BannerAdListener {
		void onAdvertisementDataDidLoadFailure();

		void onAdvertisementDataDidLoadSuccess();

		void onAdvertisementViewDidClick();

		void onAdvertisementViewDidShow();

		void onAdvertisementViewWillStartNewIntent();
	}

	public BDBannerAd(Activity activity, String apiKey, String adId) {
		super(activity);
	}

	public void setAdListener(BannerAdListener listener) {
		listener.onAdvertisementDataDidLoadFailure();
	}
}
