/*
 * Shows, for a barcode passed in the launching intent's "result" extra, the product's details and
 * its price at three shops, and starts a scan on request. onCreate wires the clickable views and
 * calls lookUp only when a barcode came in. lookUp runs the four service calls on a background
 * thread behind a loading dialog, then hands every result to show on the UI thread. show fills the
 * info view and the three price views, and each price view keeps its detail URL as its tag for
 * onClick to open. The scan button first checks the camera permission, then either requests it or
 * opens the scan screen and finishes this activity.
 */
package com.mj.compareprice.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mj.compareprice.R;
import com.mj.compareprice.bean.JDPriceJSON;
import com.mj.compareprice.bean.TmallDto;
import com.mj.compareprice.bean.YhdDto;
import com.mj.compareprice.dialog.LoadingDialog;
import com.mj.compareprice.service.ComparePriceService;
import com.mj.compareprice.zxing.CaptureActivity;

import java.util.Map;

/** The launcher: scans, then shows the scanned product and its price at each shop. */
public class MainActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.main_scan).setOnClickListener(this);
		findViewById(R.id.main_tmall).setOnClickListener(this);
		findViewById(R.id.main_yhd).setOnClickListener(this);

		// This is null on a plain launch, so the screen stays empty until a scan; the scan screen
		// starts this activity with the decoded text under this key.
		String barCode = getIntent().getStringExtra("result");
		if (barCode != null) {
			lookUp(barCode);
		}
	}

	private void lookUp(String barCode) {
		LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		// The network calls run here, one after another, because Android forbids network access on
		// the main thread; runOnUiThread brings the view updates back, since views may only be
		// touched on the UI thread.
		new Thread(() -> {
			Map<String, String> productInfo = ComparePriceService.getProductInfo(barCode);
			// Goods carry their name under 名称, while books and journals carry their title under
			// 题名与责任, as the service tests show; that text is what each shop is searched for.
			String name = productInfo.containsKey("名称") ? productInfo.get("名称") : productInfo.get("题名与责任");
			JDPriceJSON jdPrice = ComparePriceService.getJdPrice(name);
			TmallDto tmallDto = ComparePriceService.getTmallPrice(name);
			YhdDto yhdDto = ComparePriceService.getYhdPrice(name);
			runOnUiThread(() -> {
				loadingDialog.dismiss();
				show(productInfo, jdPrice, tmallDto, yhdDto);
			});
		}).start();
	}

	private void show(Map<String, String> productInfo, JDPriceJSON jdPrice, TmallDto tmallDto, YhdDto yhdDto) {
		TextView infoView = (TextView) findViewById(R.id.main_info);
		// An empty map means no source knew the barcode; the price views then keep their current
		// text, which is empty on a fresh screen.
		if (productInfo.isEmpty()) {
			infoView.setText(R.string.not_found);
			return;
		}
		StringBuilder info = new StringBuilder();
		for (Map.Entry<String, String> entry : productInfo.entrySet()) {
			// productType tags the record as GOODS, BOOK or JOURNAL and is not shown.
			if (!entry.getKey().equals("productType")) {
				info.append(entry.getKey()).append("：").append(entry.getValue()).append('\n');
			}
		}
		infoView.setText(info.toString().trim());
		// JD gives no detail URL, so its tag is always null; the JD view has no click listener in
		// any case.
		showPrice(R.id.main_jd, R.string.jd, jdPrice == null ? null : jdPrice.getP(), null);
		showPrice(R.id.main_tmall, R.string.tmall, tmallDto == null ? null : tmallDto.getPrice(), tmallDto == null ? null : tmallDto.getDetailUrl());
		showPrice(R.id.main_yhd, R.string.yhd, yhdDto == null ? null : yhdDto.getPrice(), yhdDto == null ? null : yhdDto.getDetailUrl());
	}

	/** The detail URL rides on the view's tag. */
	private void showPrice(int id, int shop, String price, String detailUrl) {
		TextView view = (TextView) findViewById(id);
		// A missing price still names the shop through no_price; otherwise the price string takes
		// the shop name and the price, giving 京东：¥29.90 in the tests.
		view.setText(price == null ? getString(R.string.no_price, getString(shop)) : getString(R.string.price, getString(shop), price));
		view.setTag(detailUrl);
	}

	@Override
	public void onClick(View v) {
		// Besides scan, only the Tmall and Yhd views listen for clicks; a null tag, before any
		// price is shown or when there is no detail URL, makes the click do nothing.
		if (v.getId() != R.id.main_scan) {
			if (v.getTag() != null) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag())));
			}
		} else if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Camera access is asked for at run time; once it is granted, scan opens the scan screen.
			requestPermissions(new String[] {Manifest.permission.CAMERA}, 0);
		} else {
			startActivity(new Intent(this, CaptureActivity.class));
			// Because this activity finishes, the scan result comes back as a new MainActivity
			// started with the barcode extra, not as a return to this instance.
			finish();
		}
	}
}
