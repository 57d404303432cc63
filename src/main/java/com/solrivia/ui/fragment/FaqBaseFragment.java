package com.solrivia.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A screen that shows one web page in the WebView of its layout. Subclasses call configure before
 * super.onCreateView.
 */
public abstract class FaqBaseFragment extends AbstractBaseFragment {

	private int layoutRes;
	private int titleRes;
	private String url;

	/**
	 * @param layoutRes layout holding a WebView
	 * @param screenTag name for screen tracking, or null
	 * @param titleRes title, or 0 to keep the title set by the subclass
	 * @param url page to load, or null
	 */
	protected final void configure(int layoutRes, String screenTag, int titleRes, String url) {
		this.layoutRes = layoutRes;
		this.screenTag = screenTag;
		this.titleRes = titleRes;
		this.url = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(layoutRes, container, false);
		return findWebView(view) != null ? view : new WebView(inflater.getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (titleRes != 0) {
			setTitle(titleRes);
		}
		final WebView webView = findWebView(view);
		// Links open inside the page view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		if (url != null) {
			webView.loadUrl(url);
		}
		refreshConnectionStatus();
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				final WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
