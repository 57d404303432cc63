/*
 * Presents a full-screen passcode keypad over the chat activity until a correct four-digit code is
 * entered. Digit and delete keys edit a shared passcode string through a common listener that
 * refreshes the progress circles after every press. The fourth digit triggers validation, which
 * either restores the toolbar and goes back or clears the entry and shows a forgot-passcode link.
 * A stored "pref_lock_shown" flag is set when the lock is shown and cleared on success. A
 * configuration change rebuilds the view while keeping the digits typed so far.
 */
package com.solrivia.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import app.dialogs.LockHelpDialog;
import app.profile.Passcode;
import app.toolbar.ToolbarManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.LocaleUtils;

import org.apache.android.xmpp.R;

public final class LockFragment extends AbstractBaseFragment
{

    /**
     * Indexed by digit, so the key at position i is labelled and tagged with i.
     */
    private static final int[] keyIds = new int[]{R.id.key_zero, R.id.key_one, R.id.key_two, R.id.key_three, R.id.key_four, R.id.key_five, R.id.key_six, R.id.key_seven, R.id.key_eight, R.id.key_nine};

    /**
     * Digits typed so far, kept as text; reset to empty after a wrong four-digit entry.
     */
    String passcode = "";

    private View lockCircle1;
    private View lockCircle2;
    private View lockCircle3;
    private TextView helpLabel;

    /**
     * Set true after the first wrong entry and never cleared here, so the help link stays up for
     * the rest of this fragment's life.
     */
    boolean helpVisible;

    public static void showLock(ChatActivity activity)
    {
        // Keeps a second lock from being stacked over one already on top.
        if (!(activity.getCurrentFragment() instanceof LockFragment))
        {
            activity.addFragment(new LockFragment(), false);
            App.prefs.edit().putBoolean("pref_lock_shown", true).apply();
        }
    }

    /**
     * Reports whether a lock was shown and not yet unlocked; the flag lives in preferences, so it
     * outlasts this fragment.
     */
    public static boolean trackScreen()
    {
        return App.prefs.getBoolean("pref_lock_shown", false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.lock, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        screenTag = "passcode prompt";

        for (int i = 0; i < keyIds.length; i++)
        {
            TextView keyView = (TextView) view.findViewById(keyIds[i]);
            keyView.setText(AppUtils.formatInt(i));
            // This Integer tag is what onKeyPressed appends, so each key adds its own digit
            // character to the passcode string.
            keyView.setTag(i);
            keyView.setOnClickListener(new PasscodeKeyListener()
            {
                @Override
                protected void onKeyPressed(final View view)
                {
                    passcode += view.getTag();
                }

                @Override
                public final void onClick(final View v)
                {
                    // Runs the base listener first so the digit is appended and the circles
                    // updated before the length check.
                    super.onClick(v);

                    // A full passcode has four digits
                    if (passcode.length() == 4)
                    {
                        // For example, pressing 1, 2, 3, 4 builds "1234", which is checked now; on
                        // failure it resets to "" and all circles go dark.
                        boolean success = false;
                        if (passcode.length() == 4 && new Passcode(passcode).isValid())
                        {
                            success = true;
                            ToolbarManager.getInstance().toolbar.setVisibility(View.VISIBLE);
                            // The toolbar is shown again before leaving because configureToolbar
                            // hid it.
                            goBack();

                            App.prefs.edit().putBoolean("pref_lock_shown", false).apply();
                        }
                        else
                        {
                            Toast.makeText(getActivity(), getString(R.string.passcode_check_fail), Toast.LENGTH_SHORT).show();
                            passcode = "";
                            updateCircles();
                            helpVisible = true;
                            updateHelpVisibility();
                        }
                        Analytics.logEvent2("input passcode", "status", success ? "correct" : "incorrect");
                    }
                }
            });
        }

        View deleteKey = view.findViewById(R.id.key_delete);
        deleteKey.setOnClickListener(new PasscodeKeyListener()
        {
            @Override
            protected void onKeyPressed(final View view)
            {
                // Delete on an empty entry does nothing.
                if (passcode.length() > 0)
                    passcode = passcode.substring(0, passcode.length() - 1);
            }
        });

        lockCircle1 = view.findViewById(R.id.lock_circle_1);
        lockCircle2 = view.findViewById(R.id.lock_circle_2);
        lockCircle3 = view.findViewById(R.id.lock_circle_3);

        helpLabel = (TextView) view.findViewById(R.id.lock_help);
        helpLabel.setText(Html.fromHtml("<u>" + getResources().getString(R.string.lock_forgot_passcode) + "</u>"));
        helpLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                new LockHelpDialog().show(getFragmentManager(), "LockHelpDialog");
                Analytics.logEvent2("passcode failure", "event", "passcode forgotten");
            }
        });
    }

    /**
     * Only three circles track a four-digit code: for example "12" lights circles one and two, and
     * the fourth digit is checked at once rather than shown.
     */
    final void updateCircles()
    {
        lockCircle1.setActivated(passcode.length() > 0);
        lockCircle2.setActivated(passcode.length() >= 2);
        lockCircle3.setActivated(passcode.length() >= 3);
    }

    final void updateHelpVisibility()
    {
        if (helpVisible)
            helpLabel.setVisibility(View.VISIBLE);
        else
            helpLabel.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onKeyEvent(final int keyCode, final KeyEvent event)
    {
        // Any key event routed here closes the whole activity rather than just leaving the lock.
        final Activity activity = (ChatActivity) getActivity();
        if (activity != null)
            activity.finish();
    }

    @Override
    public final void configureToolbar(final ChatActivity activity)
    {
        super.configureToolbar(activity);

        ToolbarManager mgr = ToolbarManager.getInstance();
        // Hides the toolbar, then asks the current fragment's view to lay out again so it is
        // measured without the toolbar.
        mgr.toolbar.setVisibility(View.GONE);
        if (mgr.activity != null)
        {
            final Fragment fragment = mgr.activity.getCurrentFragment();
            if (fragment != null)
            {
                final View fragmentView = fragment.getView();
                if (fragmentView != null) fragmentView.requestLayout();
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        LocaleUtils.applySavedLocale();

        Activity parentActivity = getActivity();
        ViewGroup parentView = (ViewGroup) getView();
        if (parentActivity != null && parentView != null)
        {
            // The two-argument inflate attaches the new layout to this root and returns the root,
            // so onViewCreated rebinds fields and listeners on the same container.
            parentView.removeAllViewsInLayout();
            onViewCreated(LayoutInflater.from(getActivity()).inflate(R.layout.lock, parentView), null);
            // passcode and helpVisible survive as fields, so these calls restore the circles and
            // help link on the fresh views.
            updateCircles();
            updateHelpVisibility();
        }
    }

    /**
     * Inner class, so each key edits this fragment's passcode; subclasses supply the edit and the
     * base click always refreshes the circles afterwards.
     */
    abstract class PasscodeKeyListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view)
        {
            onKeyPressed(view);
            updateCircles();
        }

        protected abstract void onKeyPressed(View view);
    }
}
