package com.solrivia.ui.fragment.conversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrivia.ui.fragment.FaqBaseFragment;

import org.apache.android.xmpp.R;

/**
 * A {@link FaqBaseFragment} for explaining a feature.
 */
public final class FaqFragment extends FaqBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // configure is called before super.onCreateView, so its values are set when the base class
        // creates the view.
        configure(R.layout.faq_and_feedback, null, R.string.title_new_feature,
                "http://www.messenger.example/support/chat-for-free-with-all-contacts/");
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
