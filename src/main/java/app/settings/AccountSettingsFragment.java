/*
 * Shows the account settings screen and routes taps on its rows to the passcode, locale,
 * unregister and app-reset screens and to the community switch. onViewCreated gives every row the
 * same click handler (onClick) and fills the views from Passcode, UserRec and NoticeBadges. It
 * also registers two change listeners so the passcode row and the badge redraw whenever that
 * shared state changes elsewhere, and onDetach unregisters them. The community row is only wired
 * and shown when both the platform check and App.isCommunityActive pass.
 */
package app.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.CommunityIntents;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.NoticeBadges;
import com.solrivia.ui.util.NoticeBadges.BadgeType;

import app.chat.model.UserRec;
import app.dialogs.ResetAppDialog;
import app.passcode.PasscodeChangeFragment;
import app.passcode.PasscodeResetFragment;
import app.passcode.PasscodeSetFragment;
import app.profile.ChangeNotifier.ChangeListener;
import app.profile.Passcode;

import org.apache.android.xmpp.R;

public final class AccountSettingsFragment extends AbstractBaseFragment implements View.OnClickListener {
    /**
     * Badge beside the passcode row; badgeListener refreshes it and onThemeChanged re-tints it.
     */
    private ImageView          badgeImage;
    private ChangeListener     badgeListener;

    /**
     * Stays null unless the community row was enabled in onViewCreated; the two community cases in
     * onClick can only run then, because only then do those views get this click listener.
     */
    private CheckBox           communitySwitch;

    private CheckBox           passcodeCheckBox;
    private View               changePasscodeView;
    private ChangeListener     passcodeListener;

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater,
            final ViewGroup viewGroup, final Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.settings_account, viewGroup, false);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.toggle_passcode).setOnClickListener(this);
        view.findViewById(R.id.change_passcode).setOnClickListener(this);
        view.findViewById(R.id.unregister).setOnClickListener(this);
        view.findViewById(R.id.clear_app_data).setOnClickListener(this);
        view.findViewById(R.id.change_locale).setOnClickListener(this);
        setTitle(R.string.title_settings_account);
        // Each view is looked up before its update method runs, and both are set before
        // passcodeListener is registered, so a callback never finds them null.
        passcodeCheckBox   = (CheckBox)view.findViewById(R.id.passcode_checkbox);
        updatePasscodeCheckBox();
        changePasscodeView = view.findViewById(R.id.change_passcode);
        updatePasscodeButton();
        // With no stored phone number the view keeps whatever text the layout gives it.
        if(AppUtils.isNotEmpty(UserRec.getInstance().getPhoneNumber())) {
            final TextView textView = (TextView)view.findViewById(R.id.phone_number_view);
            textView.setText(getString(R.string.settings_phone_number, 
                    AppUtils.formatPhoneNumber(UserRec.getInstance().getPhoneNumber())));
        }
        badgeImage = (ImageView)view.findViewById(R.id.badge_image);
        updateBadgeView();
        badgeListener = new ChangeListener() {
            @Override
            public void onChanged() {
                updateBadgeView();
            }
        };
        // Kept in a field so that onDetach can remove this same listener object.
        NoticeBadges.addListener(badgeListener);
        passcodeListener = new ChangeListener() {
            @Override
            public void onChanged() {
                updatePasscodeCheckBox();
                updatePasscodeButton();
            }
        };
        Passcode.addListener(passcodeListener);
        // show community switch?
        if(!CommunityIntents.isBelowApi13() && App.isCommunityActive()) {
            view.findViewById(R.id.toggle_community).setOnClickListener(this);
            view.findViewById(R.id.toggle_community).setVisibility(View.VISIBLE);
            communitySwitch = (CheckBox) view.findViewById(R.id.community_switch);
            communitySwitch.setOnClickListener(this);
            communitySwitch.setChecked(CommunityIntents.isCommunityEnabled(App.context));
        }
        screenTag = "account settings";
        refreshConnectionStatus();
    }

    @Override
    public final void onDetach() {
        // Removes both listeners added in onViewCreated so NoticeBadges and Passcode stop calling
        // into this fragment once it leaves its activity.
        NoticeBadges.removeListener(badgeListener);
        Passcode.removeListener(passcodeListener);
        super.onDetach();
    }
    
    final void updateBadgeView() {
        NoticeBadges.updateBadgeVisibility(badgeImage, BadgeType.PASSCODE);        
    }

    final void updatePasscodeButton() {
        // Changing a passcode needs an existing one, so without it the row is removed from layout
        // (GONE) rather than just hidden.
        changePasscodeView.setVisibility(Passcode.isEnabled() ? View.VISIBLE : View.GONE);
    }
    
    final void updatePasscodeCheckBox() {
        passcodeCheckBox.setChecked(Passcode.isEnabled());    
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(final View view) {
        switch(view.getId()) {
        case R.id.change_locale:
            pushFragment(new LocaleFragment());
            break;
        case R.id.change_passcode:
            pushFragment(new PasscodeChangeFragment());
            break;
        case R.id.clear_app_data:
            new ResetAppDialog().show(getFragmentManager(), "ConfirmAppResetDialog");
            break;
        case R.id.toggle_community:
            // No break: tapping the row flips the checkbox and then falls into the next case, so a
            // row tap and a checkbox tap both apply the checkbox's new state.
            communitySwitch.toggle();
        case R.id.community_switch:
            final boolean state = communitySwitch.isChecked();
            final Activity activity = getActivity();
            CommunityIntents.setPeopleEnabled(activity, state);
            // getActivity can be null once detached; the check guards only the mock-up launch,
            // which runs when the feature was just turned off.
            if(activity != null && !state) {
                CommunityIntents.startMockUp(activity);
            }
            break;
        case R.id.toggle_passcode:
            // The checkbox is not flipped here; the pushed screen changes Passcode, and
            // passcodeListener then updates the checkbox and the change row.
            if(Passcode.isEnabled()) {
                pushFragment(new PasscodeResetFragment());
            } else {
                pushFragment(new PasscodeSetFragment());
            }
            break;
        case R.id.unregister:
            pushFragment(new UnregisterFragment());
            break;
        default:
            break;
        }
    }

    @Override
    public final void onThemeChanged() {
        NoticeBadges.tintBackground(badgeImage);
    }
}
