/*
 * Shows a web page: it takes the catalog URL prefix, keeps its scheme and host, and loads
 * moreapp.html from that server's root.
 */
package com.myapp.tongyao;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.syrafen.yueyu.R;

/**
 * 更多应用：目录服务器上的 moreapp.html 页面。
 */
public class MoreAppView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_app_view);
		Uri prefix = Uri.parse(Utils.getURLPrefix(this));
		((WebView) findViewById(R.id.wv)).loadUrl(prefix.getScheme() + "://" + prefix.getAuthority() + "/moreapp.html");
	}
}
