/*
 * Shows people from the social People provider as swipeable profile pages, opening on the page
 * whose jid came in the fragment arguments. onCreateView sets up the pager and the jid fields,
 * then starts the loader. The first onLoadFinished builds a ProfilePagerAdapter on the main
 * thread, and later loads only swap its cursor. Page selection keeps selectedJid current for the
 * report menu item. The floating button opens a conversation with the jid of the page on screen.
 */
package com.solrivia.ui.fragment.friends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.CommunityGridAdapter;
import app.profile.Jid;
import app.ui.cursor.CursorFragmentPagerAdapter;

import analytics.Analytics;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ThemeHelper;

import userprofile.UserProfileFragment;

import org.apache.android.xmpp.R;

@SuppressWarnings("PMD.TooManyFields")
public final class CommunityProfileFragment extends AbstractBaseFragment implements 
    LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener, Toolbar.OnMenuItemClickListener {
  
  /**
   * Stays null until the first load posts its creation; several callbacks use that null to mean
   * nothing is shown yet.
   */
  ProfilePagerAdapter pagerAdapter;
  ViewPager viewPager;
  /**
   * Jid from the arguments, used only to choose the first page; selectedJid follows the page the
   * user moves to.
   */
  String userJid;
  String selectedJid;
  FloatingActionButton floatingButton;
  
  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
    // Column 1 of this projection is read as the jid, 2 as the name, 3 as the photo url and 4 as
    // the distance.
    return new CursorLoader(getActivity(), SocialContract.People.contentUri, 
            CommunityGridAdapter.Columns.columns, null, null, null);
  }
  
  @Override
  public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
    
    // Only the first load scans for the start page and builds the adapter; later loads fall
    // through to swapCursor.
    if (pagerAdapter == null) {
      cursor.moveToFirst();      
      int pos = 0;
      boolean foundJid = false;
      // pos counts each successful moveToNext, so on a match it equals that row's index: a match
      // on row 3 moves to rows 1, 2 and 3 and leaves pos at 3.
      while (cursor.moveToNext()) {
        pos++;
        final String personJid = cursor.getString(1);
        if (userJid.equals(personJid)) {
          foundJid = true;
          break;
        }
      }
      
      // Puts the cursor back on its first row before the adapter receives it.
      cursor.moveToFirst();
      final boolean hasUserJid = foundJid;
      final int userPosition = pos;
      // Built in a posted runnable; by the time it runs the fragment may be detached, hence the
      // manager and activity checks.
      AppUtils.postToMainThread(new Runnable() {
        @Override
        public void run() {
          final android.app.FragmentManager fragmentScope = getFragmentManager();
          final Activity scopeActivity = CommunityProfileFragment.this.getActivity();
          
          if (fragmentScope != null && scopeActivity != null) {
            pagerAdapter = new ProfilePagerAdapter(scopeActivity, fragmentScope, cursor);
            viewPager.setAdapter(pagerAdapter);
            
            if (hasUserJid) {
              new StringBuilder("pos=").append(userPosition);
              viewPager.setCurrentItem(userPosition);
            }
            // Keeps two pages on each side alive, so swiping back nearby does not rebuild their
            // fragments.
            viewPager.setOffscreenPageLimit(2);
            // Converts 10dp to pixels, e.g. 20 px on a display with density 2.0.
            final int marginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                    10, App.context.getResources().getDisplayMetrics());
            viewPager.setPageMargin(marginPixels);
            // Unclipped children let neighbouring pages draw past the pager's own bounds.
            viewPager.setClipChildren(false);
          }
        }
      });
     
      // The new adapter already holds this cursor, so swapCursor is not needed on this pass.
      return;
    }
    
    pagerAdapter.swapCursor(cursor);
  }

  @Override
  public void onLoaderReset(final Loader<Cursor> loader) {
    if (pagerAdapter != null) {
      // Drops the adapter's hold on the cursor the loader is about to invalidate.
      pagerAdapter.swapCursor(null);
    }
  }

  @Override
  public boolean onMenuItemClick(final MenuItem item) {
    if (item.getItemId() == R.id.report) {
      // Reports the page in view, not the jid the screen opened with.
      DialogUtils.showReportUserDialog((ChatActivity) getActivity(), selectedJid);
      new StringBuilder("Reporting user: ").append(selectedJid);
    }
    // Returns true for every item, so all clicks count as handled here.
    return true;
  }
  
  @Override
  public void onPageScrollStateChanged(final int state) {
    
  }

  @Override
  public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    
  }

  @Override
  public void onPageSelected(final int position) {
    // Keeps selectedJid in step with the fragment at position. The report menu item uses this
    // value. The first jump comes before its page exists; selectedJid is then the opened one.
    final Fragment page = pagerAdapter.getItemFragment(position);
    if (page != null) {
      selectedJid = page.getArguments().getString("jid");
    }
    new StringBuilder().append(selectedJid);
  }
  
  /**
   * Builds one profile fragment from the cursor's current row, passing its fields as arguments.
   */
  public final class ProfilePagerAdapter extends CursorFragmentPagerAdapter {

    public ProfilePagerAdapter(final Context context, final android.app.FragmentManager scope, final Cursor cursor) {
      super(context, scope, cursor);
    }

    @Override
    public final Fragment createFragment(final Cursor cursor) {
      
      Fragment fragment = new UserProfileFragment();
      final Bundle args = new Bundle();
      // A cursor past its last row yields null in place of a fragment.
      if (cursor.isAfterLast()) { 
        fragment = null;
      } else {
        final String userJid = cursor.getString(1);
        final String photoUrl = cursor.getString(3);
        final String userName = cursor.getString(2);
        // Distance is read as an int, so any fraction is lost before it is stored as a float.
        final float distance = cursor.getInt(4);
        
        args.putString("jid", userJid);
        args.putString("profile_image_url", photoUrl);
        args.putString("profile_name", userName);
        args.putFloat("distance", distance);
        args.putBoolean("is_dialog", true);
        
        fragment.setArguments(args);

        // Logs a view-profile event each time a page fragment is created, not each time a page is
        // shown.
        Analytics.logEvent2("view profile", "chat type", "single", "source",
                ChatNavigator.OpenSource.COMMUNITY.toString());
      }
      return fragment;
    }
    
  }
  
  @SuppressWarnings("deprecation")
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    setTitle(R.string.title_community);
    
    final View parentView = inflater.inflate(R.layout.other_user_profile_flicker, null);
    viewPager = (ViewPager) parentView.findViewById(R.id.viewPager);
    viewPager.addOnPageChangeListener(this);
    
    // Falls back to an empty string, which matches no jid in the start-page scan.
    userJid = getArguments().getString("jid", "");
    selectedJid = userJid;
    
    floatingButton = (FloatingActionButton) parentView.findViewById(R.id.fab);

    ViewCompat.setBackgroundTintList(floatingButton, ColorStateList.valueOf(ThemeHelper.getThemeColor()));

    floatingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Taps before the first load finishes do nothing, since the adapter does not exist yet.
        final int position = viewPager.getCurrentItem();
        if (pagerAdapter == null) {
          return;
        }
        
        // Can be null when the fragment for this position has not been made.
        Fragment fragment = pagerAdapter.getItemFragment(position);
        if (fragment != null) {
          final String receiverJid = fragment.getArguments().getString("jid");
          if (AppUtils.isNotEmpty(receiverJid)) {
            ChatNavigator.openConversation((ChatActivity) getActivity(), new Jid(receiverJid), false);
          }
        }
      }
    });
    // Loader id 0 leads to onCreateLoader and then onLoadFinished.
    getLoaderManager().initLoader(0, null, this); 
    onThemeChanged();
    return parentView;
  }
  
  @SuppressLint("NewApi")
  @Override
  public final void onThemeChanged() {
    // Can run before onCreateView has found the button, hence the null check.
    if (floatingButton != null) {
      floatingButton.setBackgroundTintList(ColorStateList.valueOf(ThemeHelper.getThemeColor()));

    }
  }
  
  @Override
  public final void configureToolbar(final ChatActivity activity) {
    super.configureToolbar(activity);
    // Hooks the report item to onMenuItemClick on this fragment.
    activity.toolbarHelper.inflateMenu(R.menu.community_profile_menu, this);
  }

  @SuppressLint("InlinedApi")
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    try {
      if (pagerAdapter != null) {
        // An IllegalStateException while clearing the page fragments is swallowed so destruction
        // can finish.
        pagerAdapter.clearFragments(getFragmentManager());
      }
    } catch (final IllegalStateException e) {
      // ignored
    }
  }
  
  @Override
  public final void applyTheme(final ChatActivity chatActivity) {
    super.applyTheme(chatActivity);
    if (viewPager != null && pagerAdapter != null) {
      final int position = viewPager.getCurrentItem();
      // The cast assumes every page fragment extends AbstractBaseFragment; the current page then
      // adds its own toolbar setup.
      final AbstractBaseFragment fragment = (AbstractBaseFragment) pagerAdapter.getItemFragment(position);
      if (fragment != null && chatActivity != null) {
        fragment.configureToolbar(chatActivity);
      }
    }
  }
  
}
