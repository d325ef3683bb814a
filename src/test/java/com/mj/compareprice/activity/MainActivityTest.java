package com.mj.compareprice.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mj.compareprice.Phone;
import com.mj.compareprice.R;
import com.mj.compareprice.dialog.LoadingDialog;
import com.mj.compareprice.zxing.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		// Granting the camera makes the scan click in the first test open the scan screen instead
		// of requesting the permission.
		Phone.prepare();
		ShopServer.start();
	}

	@Test
	public void theLauncherOpensTheScanScreen() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.mj.compareprice");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		activity.findViewById(R.id.main_scan).performClick();
		assertEquals(CaptureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aScannedProductShowsItsDetailsAndPrices() throws Exception {
		MainActivity activity = scanned("6901234500011");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// This is checked right after setup: the lookup's runOnUiThread task waits for the main
		// looper to run, so the dialog is still showing.
		assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
		assertEquals(activity.getString(R.string.loading_dialog_msg), text(dialog.findViewById(R.id.loading_dialog_msg)));
		Phone.await(() -> !dialog.isShowing());
		assertFalse(dialog.isShowing());
		// Lines follow the service map's order, with productType left out and the last newline
		// trimmed.
		assertEquals("名称：山泉 饮用天然水\n规格：550ml\n品牌：山泉\n企业名称：山泉饮料有限公司\n企业地址：杭州市文三路1号", text(activity.findViewById(R.id.main_info)));
		assertEquals("京东：¥29.90 天猫：¥31.50 1号店：¥28.80",
				text(activity.findViewById(R.id.main_jd)) + " " + text(activity.findViewById(R.id.main_tmall)) + " " + text(activity.findViewById(R.id.main_yhd)));

		// The Tmall view's tag holds the detail URL, which the click opens with an ACTION_VIEW
		// intent.
		activity.findViewById(R.id.main_tmall).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://detail.tmall.com/item.htm?id=520011", view.getDataString());
	}

	@Test
	public void anUnknownBarcodeShowsNotFound() throws Exception {
		MainActivity activity = scanned("6909999999996");
		Phone.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(activity.getString(R.string.not_found), text(activity.findViewById(R.id.main_info)));
		// show returns before setting any price, so the JD view keeps its empty text.
		assertEquals("", text(activity.findViewById(R.id.main_jd)));
	}

	private static MainActivity scanned(String barCode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("result", barCode);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
