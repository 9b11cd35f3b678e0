/*
 * Shows a web page whose address arrives in the "url" intent extra, inside a WebView configured in
 * initView. Links open in the same WebView, and the back key walks its history before closing the
 * activity. onDestroy detaches and destroys the WebView.
 */
package com.jalnevio.citypark.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.jalnevio.citypark.R;

public class PushActivity extends Activity{

	
	private LinearLayout ll = null;
	private WebView wv = null;
	private String url = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_push);
		initView();
		processExtraData();
	}

	@Override
	protected void onDestroy() {
		if(wv != null){
			// The WebView is removed from its container before destroy() is called on it.
			if(ll!=null)
				ll.removeAllViews();
			wv.removeAllViews();
			wv.destroy();
		}
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean return_value = false;
		// Back first steps through the page history. Only when there is nothing to go back to does
		// the default handling close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();
			return_value = true;
		} else {
			return_value = super.onKeyDown(keyCode, event);
		}
		return return_value;
	}
	private void initView(){
		ll = (LinearLayout)findViewById(R.id.ll_push);
		wv = (WebView)findViewById(R.id.push_webview);
		if(wv != null){
			WebSettings ws = wv.getSettings();
			ws.setJavaScriptEnabled(true);
			ws.setJavaScriptCanOpenWindowsAutomatically(true);
			ws.setSaveFormData(false);
			// setSavePassword is only called on API 18 and below.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
				ws.setSavePassword(false);
			}
			ws.setAppCacheEnabled(true);
			ws.setAppCacheMaxSize(10240);
			// LOAD_NO_CACHE loads pages from the network even though the app cache is enabled
			// above.
			ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
			ws.setBuiltInZoomControls(true);
			wv.setWebViewClient(wvc);
			wv.setWebChromeClient(wcc);
		}
	}
	
	private void processExtraData(){
		try{
			Intent intent = this.getIntent();
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				// getString yields null when the key is absent. Without extras, url stays the
				// empty string; in both cases the check below skips loading.
				url = bundle.getString("url");
			}
			if(url != null && !url.isEmpty()){
				wv.loadUrl(url);
			} 
			
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Field initializers run at construction, before onCreate, so wvc and wcc are already set when
	 * initView attaches them.
	 */
	WebViewClient wvc = new WebViewClient(){
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Each link is loaded in this same WebView, and returning true reports that the app
			// has handled the navigation.
			view.loadUrl(url);
			return true;
		}
	};
	
	
	WebChromeClient wcc = new WebChromeClient(){
		@Override
		public void onRequestFocus(WebView view) {
			super.onRequestFocus(view);
			view.requestFocus();
		}
	};
}
