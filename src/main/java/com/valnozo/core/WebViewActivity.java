package com.valnozo.core;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Full screen web page, opened from the APP WALL menu item. It shows the page given as the intent
 * data, if any.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		if (getIntent().getData() != null)
			webView.loadUrl(getIntent().getDataString());
	}
}
