/*
 * Lets the user narrow the community list by gender and age range, and sends the result to
 * PeopleService. The private CommunityFilter loads a stored filter from shared preferences when
 * one exists. The radio buttons and the age seek bar then edit it. The filter is sent as an apply
 * or a reset intent, both from the menu reset and in onDestroy. It is sent only when something
 * changed since the last send.
 */
package com.solrivia.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.solrivia.app.CommunityIntents;
import com.solrivia.service.social.PeopleService;
import com.solrivia.ui.activity.ChatActivity;

import org.apache.android.xmpp.R;
import org.florescu.android.rangeseekbar.RangeSeekBar;

import app.profile.UserProfileHelper;

public final class CommunityFilterFragment extends AbstractBaseFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

  private CommunityFilter filter;

  private RangeSeekBar<Integer> ageRangeSeekBar;

  public static CommunityFilterFragment newInstance() {
    return new CommunityFilterFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_community_filter, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    ((ChatActivity) getActivity()).toolbarHelper
        .inflateMenu(R.menu.community_filter_fragment_menu, this);
    setTitle(R.string.title_community_filter);
    // The filter has to exist before updateViews and before any listener fires, because both of
    // them read or write it.
    this.filter = new CommunityFilter(getActivity());

    int radioButtons[] = { R.id.gender_female, R.id.gender_male, R.id.gender_all };
    for (int radioButton : radioButtons) {
      RadioButton rb = (RadioButton) view.findViewById(radioButton);
      rb.setOnClickListener(this);
    }

    ageRangeSeekBar = (RangeSeekBar<Integer>) view.findViewById(R.id.age_range_seek_bar);
    // Each drag reports both ends. The setters ignore a value that did not change, so an untouched
    // end does not mark the filter as changed.
    ageRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
      @Override
      public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer t1, Integer t2) {
        Integer minValue = (Integer) t1;
        Integer maxValue = (Integer) t2;
        filter.setMinAge(minValue);
        filter.setMaxAge(maxValue);
      }
    });

    updateViews();
  }

  @Override
  public void configureToolbar(ChatActivity activity) {
    super.configureToolbar(activity);
    ((ChatActivity) getActivity()).toolbarHelper.inflateMenu(R.menu.community_filter_fragment_menu, this);

  }

  @Override
  public void onDestroy() {
    // Leaving the screen is when the edits take effect. applyFilter sends nothing if no setter or
    // reset changed a value.
    filter.applyFilter();
    super.onDestroy();
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // The menu item works as a reset: the defaults are sent at once, and the views are redrawn to
    // match them.
    filter.resetFilter();
    filter.applyFilter();
    updateViews();
    return true;
  }

  @Override
  public void onClick(View v) {
    // Gender changes only when the click leaves the button checked. The "all" choice is stored as
    // the empty string.
    final boolean checked = ((RadioButton) v).isChecked();
    switch (v.getId()) {
    case R.id.gender_male:
      if (checked) {
        filter.setGender("male");
      }
      break;
    case R.id.gender_female:
      if (checked) {
        filter.setGender("female");
      }
      break;
    case R.id.gender_all:
      if (checked) {
        filter.setGender("");
      }
      break;
    default:
      break;
    }
  }

  private void updateViews() {
    View view = getView();
    ((RadioButton) view.findViewById(R.id.gender_all)).setChecked(true);
    if (!filter.isDefaultFilter()) {
      switch (filter.getGender()) {
      case "female":
        ((RadioButton) view.findViewById(R.id.gender_female)).setChecked(true);
        break;
      case "male":
        ((RadioButton) view.findViewById(R.id.gender_male)).setChecked(true);
        break;
      default:
        break;
      }
    }
    // The lowest age on the range follows the user's age. For example, a 16-year-old gets a range
    // of 13..90. With no stored bounds (-1), the selected minimum is 13 and the selected maximum
    // is 65.
    ageRangeSeekBar.setRangeValues(UserProfileHelper.getAge() >= 18 ? 18 : 13, 90);
    ageRangeSeekBar.setSelectedMinValue(filter.getMinAge() == -1 ? UserProfileHelper.getAge() >= 18 ? 18 : 13 : filter.getMinAge());
    ageRangeSeekBar.setSelectedMaxValue(filter.getMaxAge() == -1 ? 65 : filter.getMaxAge());
  }

  /**
   * Holds the edited values and two flags. defaultFilter decides between the reset intent and the
   * apply intent. changed says whether anything is still unsent.
   */
  private static final class CommunityFilter {

    private final Context context;

    private boolean defaultFilter = true;

    private boolean changed = false;

    private String gender = "";

    private int minAge = -1;

    private int maxAge = -1;

    CommunityFilter(Context context) {
      this.context = context;
      // Stored values are read only when CommunityIntents reports a saved filter. Otherwise the
      // defaults of "" and -1 remain.
      defaultFilter = !CommunityIntents.hasCommunityFilter(context);
      if (!defaultFilter) {
        final SharedPreferences prefs = context.getSharedPreferences("DorneRen", 0);
        gender = prefs.getString("community_filter_gender", "");
        minAge = prefs.getInt("community_filter_min_age", minAge);
        maxAge = prefs.getInt("community_filter_max_age", maxAge);
      }
      // Loading does not count as a change, so opening and closing the screen sends nothing.
      changed = false;
    }

    final boolean isDefaultFilter() {
      return defaultFilter;
    }

    final String getGender() {
      return gender;
    }

    final int getMinAge() {
      return minAge;
    }

    final int getMaxAge() {
      return maxAge;
    }

    final void resetFilter() {
      defaultFilter = true;
      gender = "";
      minAge = -1;
      maxAge = -1;
      // changed is set even when the filter was already default, so the next applyFilter always
      // sends the reset intent.
      changed = true;
    }

    final void setGender(String gender) {
      // Any real change makes the filter non-default, even a change back to a default value. For
      // example, picking "all" after "male" stores "" but still sends an apply intent.
      if (!this.gender.equals(gender)) {
        defaultFilter = false;
        changed = true;
        this.gender = gender;
      }
    }

    final void setMinAge(int minAge) {
      if (this.minAge != minAge) {
        defaultFilter = false;
        changed = true;
        this.minAge = minAge;
      }
    }

    final void setMaxAge(int maxAge) {
      if (this.maxAge != maxAge) {
        defaultFilter = false;
        changed = true;
        this.maxAge = maxAge;
      }
    }

    final void applyFilter() {
      if (changed) {
        Intent intent = new Intent(context, PeopleService.class);
        if (isDefaultFilter()) {
          intent.setAction("com.solrivia.intent.action.FILTER_RESET");
        } else {
          intent.setAction("com.solrivia.intent.action.FILTER_APPLY");
          // An age the seek bar never set goes out as -1.
          intent.putExtra("com.solrivia.intent.extra.FILTER_GENDER", getGender());
          intent.putExtra("com.solrivia.intent.extra.FILTER_MIN_AGE", getMinAge());
          intent.putExtra("com.solrivia.intent.extra.FILTER_MAX_AGE", getMaxAge());
        }
        context.startService(intent);
        // Clearing the flag after sending means a menu reset followed by onDestroy sends only one
        // intent.
        this.changed = false;
      }
    }
  }
}
