/*
 * Root-level screen that inflates a layout holding a WebView, loads the FAQ address from the
 * string resources, and registers its root view with UserHomeActivity.
 */
package com.eltanex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;

public class FAQFragment extends BaseFragment {
	
	public FAQFragment() {
		// Marks the screen as a root fragment from the moment it is constructed.
		isRootFragment = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Sending screen name in Google Analytics
		LPApplication.sendGoogleAnalyticsScreenView("FAQ");

		root = inflater.inflate(R.layout.fragment_faq, null);
		UserHomeActivity.currentInflatedRoot = root;
		final WebView webViewFAQ = (WebView) root.findViewById(R.id.webview_faq);
		webViewFAQ.loadUrl(LPApplication.getInstance().getString(R.string.FAQ_URL));
		
		return root;
	}
	
	@Override
	public void cleanUp() {

	}
	
	@Override
	public String getActionBarTitle() {
		// Returns null while detached, because getString needs an attached activity.
		return getActivity() != null ? getString(R.string.str_faq_title) : null;
	}
}
