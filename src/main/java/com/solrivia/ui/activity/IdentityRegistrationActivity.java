/*
 * Hosts the registration pages in a ViewPager. The adapter builds each page on demand from its
 * index. The language and identity-choice pages exist in every mode, while the Facebook login and
 * profile pages appear only in the second or third phase. Mode and page count are public adapter
 * fields that start at the first phase and two pages, so widening the flow means changing both.
 * The back key steps to the previous page before leaving, and activity results are forwarded to
 * the Facebook callback manager.
 */
package com.solrivia.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Window;

import com.facebook.CallbackManager;
import com.facebook.internal.CallbackManagerImpl;
import com.solrivia.ui.fragment.NewInitialProfileFragment;
import android.support.v13.app.FragmentPagerAdapter;
import app.identity.FacebookLoginFragment;
import app.identity.IdentityChoiceFragment;
import app.identity.LanguageFragment;

import org.apache.android.xmpp.R;


public class IdentityRegistrationActivity extends Activity {

    /**
     * Created in onCreate. onActivityResult hands every result to it, so it must exist before any
     * result arrives.
     */
    public CallbackManager callbackManager;

    public RegistrationPagerAdapter adapter;
    public ViewPager pager;

    public static final class PagerMode {

        public static final int FIRST_PHASE = 1;
        public static final int SECOND_PHASE = 2;
        public static final int THIRD_PHASE = 3;

        private static final int modes[] = new int[]{FIRST_PHASE, SECOND_PHASE, THIRD_PHASE};

        protected PagerMode() {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.identity_pager);

        pager = (ViewPager) findViewById(R.id.registration_pager);
        adapter = new RegistrationPagerAdapter(getFragmentManager());
        pager.setAdapter(adapter);
        callbackManager = new CallbackManagerImpl();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back moves one page left. Only on the first page does it fall through to the
                // default handling, which can leave the activity.
                int i = pager.getCurrentItem();
                if (i > 0) {
                    pager.setCurrentItem(i - 1);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pages of the registration flow; the pages after the first two depend on the mode.
     */
    public final class RegistrationPagerAdapter extends FragmentPagerAdapter {

        /**
         * SECOND_PHASE (join) and THIRD_PHASE (sign in) add pages: index 2 is the Facebook login
         * and index 3 is the profile.
         */
        public int mode = PagerMode.FIRST_PHASE;

        /**
         * Only pages 0 and 1 are reachable until this is raised. Pages 2 and 3 also need mode set
         * to the second or third phase, otherwise getItem returns null for them.
         */
        public int count = 2;

        RegistrationPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int index) {
            // The result stays null for any index outside 0 to 3, and for 2 or 3 in the first
            // phase.
            Fragment fragment = null;

            // The following items reside in all modes
            switch (index) {
                case 0: {
                    fragment = new LanguageFragment();
                    break;
                }

                case 1: {
                    fragment = new IdentityChoiceFragment();
                    break;
                }

                default: {
                    break;
                }
            }

            // Continue with phase specific fields
            if (mode == PagerMode.SECOND_PHASE || mode == PagerMode.THIRD_PHASE) {
                switch (index) {
                    case 2: {
                        fragment = new FacebookLoginFragment();
                        break;
                    }

                    case 3: { // Profile
                        fragment = new NewInitialProfileFragment();
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return count;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder("onActivityResult (request=").append(requestCode).append(" result=").append(resultCode).append(")");
        // The result goes to the callback manager before the superclass sees it.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
