/*
 * Opens a geo: URI for the latitude and longitude extras in whatever app handles it, shows a toast
 * when no app does, and always finishes itself at once.
 */
package com.jalnevio.citypark.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * 把目的地交给手机上的导航应用
 */
public class GPSNaviActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		double longitude = getIntent().getDoubleExtra("longitude", 0);
		double latitude = getIntent().getDoubleExtra("latitude", 0);
		// Latitude comes first: 30.5 and 114.25 give geo:30.5,114.25?q=30.5,114.25, and missing
		// extras give 0.0,0.0.
		String point = latitude + "," + longitude;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), "未找到可用的导航应用", Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
