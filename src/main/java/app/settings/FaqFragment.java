/*
 * Shows the FAQ screen by configuring the base FAQ fragment with its layout, a "faq" tag, a title
 * and a help page address, then handing view creation to the base class.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrivia.ui.fragment.FaqBaseFragment;

import org.apache.android.xmpp.R;

public final class FaqFragment extends FaqBaseFragment {
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		configure(R.layout.faq_and_feedback, "faq", R.string.title_faq, "http://www.company.example/support/category/android/?inAppLayout=1");
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
