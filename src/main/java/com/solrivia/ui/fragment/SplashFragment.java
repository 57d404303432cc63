/*
 * Fragment showing the splash_screen layout, the same layout WelcomeActivity uses as its content.
 */
package com.solrivia.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.apache.android.xmpp.R;

public final class SplashFragment extends Fragment {
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.splash_screen, container, false);
	}
}
