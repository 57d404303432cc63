/*
 * Support menu with two entries. Tapping feedback pushes the web feedback screen, and tapping FAQ
 * pushes the FAQ screen. Both rows share this fragment as their click listener, and onClick tells
 * them apart by view id. Any other id is ignored.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrivia.ui.fragment.AbstractBaseFragment;

import org.apache.android.xmpp.R;

public final class SupportFragment extends AbstractBaseFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_support, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(R.string.title_settings_support);

        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.faq).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.faq:
                pushFragment(new FaqFragment());
                break;

            case R.id.feedback:
                pushFragment(new FeedbackWebFragment());
                break;
        }
    }
}
