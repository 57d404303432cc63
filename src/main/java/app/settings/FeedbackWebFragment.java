/*
 * Feedback screen built on the shared FAQ fragment, which receives its layout, tag, title and form
 * address.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrivia.ui.fragment.FaqBaseFragment;

import org.apache.android.xmpp.R;

public final class FeedbackWebFragment extends FaqBaseFragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // Set on every onCreateView call, ahead of the base class's own onCreateView.
        configure(R.layout.faq_and_feedback, "feedback", R.string.title_feedback, "http://www.messenger.example/feedback-form/?inAppLayout=1");
        return super.onCreateView(inflater, group, savedInstanceState);
    }
}
