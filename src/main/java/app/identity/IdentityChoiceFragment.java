/*
 * Page of the registration pager offering join-now or sign-in. Either choice sets the activity's
 * pager adapter mode, extends the page count to 3, refreshes the adapter and jumps to page 2, so
 * the page built there depends on the chosen mode.
 */
package app.identity;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrivia.ui.activity.IdentityRegistrationActivity;

import org.apache.android.xmpp.R;

public final class IdentityChoiceFragment extends Fragment implements View.OnClickListener 
{
    @Override
    public final void onClick(final View v)
    {
        final IdentityRegistrationActivity a =
            (IdentityRegistrationActivity) getActivity();
        
        switch (v.getId())
        {
            case R.id.join_now:
                // The mode and count are set before notifyDataSetChanged, so page 2 is built for this
                // choice.
                a.adapter.mode = IdentityRegistrationActivity.PagerMode.SECOND_PHASE;
                a.adapter.count = 3;
                a.adapter.notifyDataSetChanged();
                // Index 2 exists only after the count and notifyDataSetChanged above.
                a.pager.setCurrentItem(2);
                break;
                
            case R.id.sign_in:
                // Sign-in follows the same steps as join-now, differing only in the THIRD_PHASE
                // mode that decides which page index 2 shows.
                a.adapter.mode = IdentityRegistrationActivity.PagerMode.THIRD_PHASE;
                a.adapter.count = 3;
                a.adapter.notifyDataSetChanged();
                a.pager.setCurrentItem(2);
                break;
                
            default:
                break;
        }
    }
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.identity_page2, container, false);
        ((TextView)view.findViewById(R.id.sign_in_label)).setText(Html.fromHtml(getString(R.string.already_have_an_account)+" <u><b>"+getString(R.string.sign_in)+"</b></u>"));
        view.findViewById(R.id.join_now).setOnClickListener(this);
        view.findViewById(R.id.sign_in).setOnClickListener(this);
        return view;
    }
}
