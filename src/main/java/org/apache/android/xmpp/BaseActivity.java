/*
 * Hosts a two-drawer screen: a custom action bar view with a title, four icons and three hidden
 * dropdown spinners, a left menu fragment, a right menu fragment and a main content fragment.
 * Screens call the *Top methods to reshape the bar; each one first hides all four icons, then
 * shows at most one, sets the title and passes a lock mode for the right frame to the drawer
 * layout. The leftOpen and rightOpen flags are shared by the drawer listener, onClick,
 * openRightFragment and conversationTop, and decide when the bar background is recoloured.
 * setMainFragment swaps the content and reports it to the left menu. onCreate must run first,
 * because every other method uses the views it looks up.
 */
package org.apache.android.xmpp;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorneren.activities.fragments.ShopFragment;
import com.dorneren.activities.fragments.HomeFragment;
import com.dorneren.activities.fragments.PushToTalkFragment;
import com.dorneren.activities.fragments.ProfileFragment;
import com.dorneren.activities.fragments.FriendsFragment;
import com.dorneren.activities.fragments.LeftMenuFragment;
import com.dorneren.activities.fragments.RightMenuFragment;
import com.dorneren.activities.fragments.SettingsFragment;
import com.dorneren.activities.fragments.NoticesFragment;
import com.dorneren.activities.fragments.ChannelsFragment;
import com.dorneren.activities.fragments.ChatFragment;
import com.dorneren.activities.fragments.PushToTalkOverlay;
import com.dorneren.activities.fragments.YoutubeFragment;
import com.dorneren.activities.fragments.GroupChatFragment;
import com.dorneren.activities.fragments.OfficialChannelFragment;
import com.dorneren.activities.fragments.InviteFragment;
import com.dorneren.activities.fragments.ChannelOptionsFragment;
import com.dorneren.util.log.ErrorLogger;
import com.dorneren.xmpp.managers.AnalyticsManager;

public class BaseActivity extends FragmentActivity implements OnClickListener{

	/**
	 * Log tag passed to only some of the ErrorLogger calls; others log the exception alone.
	 */
	private final String TAG = "BaseActivity";
	private View topbar;
	protected android.support.v4.widget.DrawerLayout drawerLayout;
	protected Fragment leftMenue;
	protected Fragment rightMenue;
	/**
	 * Fragment currently in R.id.container; kept in step by onCreate and setMainFragment, and read
	 * when the drawer opens and by the friends invite option.
	 */
	protected Fragment mainFragment;
	private RelativeLayout mainContainer;
	private ImageView plusIcon;
	private ImageView dotIcon;
	private ImageView stickerIcon;
	private ImageView youtubeDotIcon;
	private TextView topTitle;
	private Spinner chatOptions;
	private Spinner friendOptions;
	private Spinner youtubeOptions;
	
	FrameLayout leftFramgment;
	FrameLayout rightFragment;
	/**
	 * Hex RGB without the leading '#'; every use prepends '#' before Color.parseColor, so acda47
	 * is parsed as #acda47.
	 */
	public String defaultColor = "acda47";
	/**
	 * Set by the drawer listener on every open and close event.
	 */
	public boolean drawerOpen = false;
	public boolean clicked = false;
	View topbar_backgroup;
	
	/**
	 * Set to true when a drawer is opened through this class or reported opened; cleared in
	 * onDrawerClosed after a check on that drawer's own frame, so closing one drawer does not
	 * clear the other's flag.
	 */
	boolean leftOpen = false;
	boolean rightOpen = false;

	/**
	 * Every *Top method calls this first so that an icon shown for the previous screen does not
	 * stay visible; the spinners themselves are not touched.
	 */
	private void hideAll(){
		plusIcon.setVisibility(View.GONE);
		dotIcon.setVisibility(View.GONE);
		stickerIcon.setVisibility(View.GONE);
		youtubeDotIcon.setVisibility(View.GONE);
		
	}
	

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		try {
			// Window features must be requested before setContentView, which is why the action bar
			// is set up before the layout is inflated.
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayShowCustomEnabled(true);
			getActionBar().setBackgroundDrawable(getResources().getDrawable(2130837654));
			// All bar views looked up below come from this custom view, so it must be set before
			// any of those lookups.
			getActionBar().setCustomView(R.layout.top_bar);

			topbar = getActionBar().getCustomView().findViewById(R.id.topbar);
			topbar_backgroup = topbar.findViewById(R.id.backgroup);
			topTitle = (TextView) getActionBar().getCustomView().findViewById(R.id.title);
			plusIcon = (ImageView) getActionBar().getCustomView().findViewById(R.id.plus_icon);
			dotIcon = (ImageView) getActionBar().getCustomView().findViewById(R.id.dot_icon);
			stickerIcon = (ImageView) getActionBar().getCustomView().findViewById(R.id.smaile);
			youtubeDotIcon = (ImageView) getActionBar().getCustomView().findViewById(R.id.dot_icon_youtube);

			// Both menu icons share one branch in onClick.
			getActionBar().getCustomView().findViewById(R.id.menue_icon).setOnClickListener(this);
			getActionBar().getCustomView().findViewById(R.id.menue_icon_left).setOnClickListener(this);
			plusIcon.setOnClickListener(this);
			dotIcon.setOnClickListener(this);
			stickerIcon.setOnClickListener(this);
			youtubeDotIcon.setOnClickListener(this);
			chatOptions = (Spinner) getActionBar().getCustomView().findViewById(R.id.plus_item);
			friendOptions = (Spinner) getActionBar().getCustomView().findViewById(R.id.dot_item);
			youtubeOptions = (Spinner) getActionBar().getCustomView().findViewById(R.id.dot_item_youtube);
			
			// The frames and drawer layout exist only after this inflation, so these lookups must
			// follow it.
			setContentView(R.layout.main_left_right_drawer);

			mainContainer = (RelativeLayout) findViewById(R.id.main_container);
			leftFramgment = (FrameLayout) findViewById(R.id.left_frame_container);
			rightFragment = (FrameLayout) findViewById(R.id.right_frame_container);
			drawerLayout = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);

			
			// The right frame starts with LOCK_MODE_LOCKED_CLOSED; conversationTop is the only
			// method that passes LOCK_MODE_UNLOCKED for it.
			drawerLayout.a(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightFragment);
			// The toggle is used only for its drawer callbacks; the icon arguments all use the
			// same drawable.
			drawerLayout.setDrawerListener(new ActionBarDrawerToggle(this, drawerLayout, R.drawable.navigation_drawer_icon, R.drawable.navigation_drawer_icon,R.drawable.navigation_drawer_icon)
			{
				@Override
				public void onDrawerClosed(View drawerView)
				{
					super.onDrawerClosed(drawerView);
					drawerOpen= false;
					if(!drawerLayout.k(rightFragment))
						rightOpen = false;
					
					if(!drawerLayout.k(leftFramgment))
						leftOpen = false;
				}

				@Override
				public void onDrawerOpened(View drawerView)
				{
					super.onDrawerOpened(drawerView);
					drawerOpen = true;	
					// Any failure here, such as a menu fragment not yet created, is logged so the
					// open callback still returns normally.
					try{
						if(drawerLayout.k(rightFragment)){
							rightOpen = true;
							((RightMenuFragment)rightMenue).refresh();
						}

						if(drawerLayout.k(leftFramgment))
							leftOpen = true;
						
						((LeftMenuFragment)leftMenue).setCurrentFragment(mainFragment);


						// Focus and input belong to the content, so the keyboard and push-to-talk
						// layout are dismissed while a drawer covers it.
						hideKeyBoard();
						hidePushToTalkLayout();
						topbar_backgroup.setBackgroundColor(Color.parseColor("#" + defaultColor));
					}catch(Exception ex){
						ErrorLogger.log(ex);
					}
				}
				@Override
				public void onDrawerSlide(View drawerView, float offset) {
					try{
						// The three cases together are false only when both flags are true, so the
						// fade runs in every state except that one.
						if((!leftOpen && !rightOpen) || (leftOpen && !rightOpen) || (!leftOpen && rightOpen)){
							topbar_backgroup.setBackgroundColor(Color.parseColor("#" + defaultColor));
							// The slide offset runs from 0 to 1 and is scaled to alpha 0–255; an
							// offset of 0.5 gives (int)127.5 = 127.
							topbar_backgroup.getBackground().setAlpha((int)(offset*255));
						}
						
						// Logged on every slide event.
						ErrorLogger.log("Ofset : " + offset);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});

			// On a fresh start the three fragments are created and added; after a restore the
			// fragment manager has re-added them, so they are only looked up by container id,
			// which avoids duplicate fragments.
			if(savedInstanceState == null){
				mainFragment = new HomeFragment();
				leftMenue = new LeftMenuFragment();
				rightMenue = new RightMenuFragment();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.a(R.id.left_frame_container, leftMenue); 
				transaction.a(R.id.right_frame_container, rightMenue); 
				transaction.a(R.id.container, mainFragment);
				transaction.a();
				// Runs the transaction now so the fragments are attached before onCreate returns
				// and later calls can reach them.
				getSupportFragmentManager().executePendingTransactions();
			} else {
				mainFragment = getSupportFragmentManager().findFragmentById(R.id.container);
				leftMenue = getSupportFragmentManager().findFragmentById(R.id.left_frame_container);
				rightMenue = getSupportFragmentManager().findFragmentById(R.id.right_frame_container);
			}	
		} catch (Exception ex) {
			// A failure anywhere in setup is logged and the activity stays open, with any field
			// assigned after the failing step left null.
			ErrorLogger.log(ex);
		}

	}

	

	/**
	 * Colours topbar itself, whereas the drawer and *Top methods colour its child
	 * topbar_backgroup.
	 */
	public void changeABColor(int color){
		topbar.setBackgroundColor(color);
	}

	/**
	 * Each static holder is checked and so is the fragment it holds, so a screen that was never
	 * opened or has gone is skipped.
	 */
	final void hidePushToTalkLayout(){
		try{
			if(PushToTalkFragment.instance!=null && PushToTalkFragment.instance.get() != null)
				((PushToTalkFragment)PushToTalkFragment.instance.get()).hideLayout();

			if(PushToTalkOverlay.instance != null && PushToTalkOverlay.instance.get()!= null)
				((PushToTalkOverlay)PushToTalkOverlay.instance.get()).hideLayout();
		}catch(Exception ex){ErrorLogger.log(ex);}

	}

	/**
	 * Plain title with no icons, for callers that pass their own text.
	 */
	public void onlyTitleTop(String title){
		try{
			hideAll();
			topTitle.setText(title);

			drawerLayout.a(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightFragment);
		} catch (Exception ex){
			ErrorLogger.log(TAG, "profileTop", ex);
		}
	}
	
	/**
	 * Uses the drawer layout's window token, so the keyboard is hidden whichever view in the
	 * window has focus.
	 */
	public void hideKeyBoard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(drawerLayout.getWindowToken(), 0);
	}
	
	/**
	 * The only screen that shows the sticker icon, and the only one that passes LOCK_MODE_UNLOCKED
	 * for the right frame.
	 */
	public void conversationTop(String name){
		try{
			hideAll();
			topTitle.setText(name);
			stickerIcon.setVisibility(View.VISIBLE);

			// Red is applied only when neither drawer flag is set, so the colour a drawer set is
			// not replaced while it is open.
			if(!leftOpen && !rightOpen)
				topbar_backgroup.setBackgroundColor(getResources().getColor(R.color.chateasy_red));
			drawerLayout.a(DrawerLayout.LOCK_MODE_UNLOCKED, rightFragment);
		} catch (Exception ex){
			ErrorLogger.log(TAG, "chatsTop", ex);
		}			
	}
	
	/**
	 * The adapter and listener are rebuilt on each call; the chosen position is forwarded to
	 * ChannelOptionsFragment only if one is currently held.
	 */
	public void youtubeTop(){
		try{
			hideAll();
			youtubeDotIcon.setVisibility(View.VISIBLE);
			topTitle.setText(getString(R.string.youtube));

			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.youtube, R.layout.item_spiiner_layout);
			adapter.setDropDownViewResource(R.layout.item_spiiner_layout);
			youtubeOptions.setAdapter(adapter);
			youtubeOptions.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onItemSelected(AdapterView parent, View view,
						int position, long id) {

					if(ChannelOptionsFragment.instance != null && ChannelOptionsFragment.instance.get() != null)
						((ChannelOptionsFragment)ChannelOptionsFragment.instance.get()).onOptionSelected(position);

				}
				public void onNothingSelected(AdapterView parent) {
				}
			});	
			drawerLayout.a(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightFragment);
		} catch (Exception ex){
			ErrorLogger.log(TAG, "chatsTop", ex);
		}			
	}
	
	/**
	 * The plus icon opens this spinner through onClick; positions 1 to 3 replace the main
	 * fragment, and position 0 falls to default so the first entry does nothing.
	 */
	public void chatsTop(){
		try{
			hideAll();
			plusIcon.setVisibility(View.VISIBLE);
			topTitle.setText(getString(R.string.chats));
			
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.chat, R.layout.item_spiiner_layout);
			adapter.setDropDownViewResource(R.layout.item_spiiner_layout);
			chatOptions.setAdapter(adapter);
			chatOptions.setOnItemSelectedListener(new OnItemSelectedListener() {
				
	        	public void onItemSelected(AdapterView parent, View view,
						int position, long id) {
	        		
	        		switch (position) {
	        			case 1:
							setMainFragment(new YoutubeFragment());
	        				break;
	        			case 2:{
		        			OfficialChannelFragment officialChannelFragment = new OfficialChannelFragment();
		        			// Type 0 is passed before the fragment is shown.
		        			officialChannelFragment.setType(0);
							setMainFragment(officialChannelFragment);
	        				}
	        				break;
	        			case 3:
	        				GroupChatFragment groupChatFragment = new GroupChatFragment();
							setMainFragment(groupChatFragment);
	        				break;
	        			default:
	        				break;
					}
	        	}
	    		public void onNothingSelected(AdapterView parent) {}
			});	
			drawerLayout.a(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightFragment);
		} catch (Exception ex){
			ErrorLogger.log(TAG, "chatsTop", ex);
		}			
	}
	public void startChatTop(){
		try{
			hideAll();
			topTitle.setText(getString(R.string.chats));
			drawerLayout.a(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightFragment);
		} catch (Exception ex){
			ErrorLogger.log(TAG, "profileTop", ex);
		}			
	}
	public void startOfficialChannelsTop(){
		try{
			hideAll();
			topTitle.setText(getString(R.string.channels));
			drawerLayout.a(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightFragment);
		} catch (Exception ex){
			ErrorLogger.log(TAG, "official channels top", ex);
		}			
	}
	/**
	 * The dot icon opens this spinner; position 1 opens an invite screen and position 2 sends a
	 * share intent, with failures in either ignored silently.
	 */
	public void friendsTop(){

		try{
			hideAll();
			dotIcon.setVisibility(View.VISIBLE);
			topTitle.setText(getString(R.string.friends));

			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.frind, R.layout.item_spiiner_layout);
			adapter.setDropDownViewResource(R.layout.item_spiiner_layout);
			friendOptions.setAdapter(adapter);
			friendOptions.setOnItemSelectedListener(new OnItemSelectedListener() {
				
	        	public void onItemSelected(AdapterView parent, View view,
						int position, long id) {
	        		
	        		switch (position) {
	        			case 1:
	        				try{
	        					InviteFragment inviteFragment = new InviteFragment();
	        					// Mode 2 when invoked from the friends list, mode 3 from any other
	        					// screen.
	        					if(mainFragment instanceof FriendsFragment)
	        						inviteFragment.setMode(2);
	        					else
	        						inviteFragment.setMode(3);
	        					setMainFragment(inviteFragment);
	        				}catch(Exception ex){}
	        				break;
	        			case 2:
	        				try{	invite(); }catch(Exception ex){}
	        				break;
						
	        			default:
	        				break;
					}
	        	}
	    		public void onNothingSelected(AdapterView parent) {}
			});	

			drawerLayout.a(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightFragment);
		} catch (Exception ex){
			ErrorLogger.log(TAG, "chatsTop", ex);
		}			
	}
	
	/**
	 * Opens a system chooser to share a text link, records an analytics event and then puts the
	 * spinner back on position 0, so the same invite entry can be picked again.
	 */
	final void invite(){
		try{
            String sAddress = getResources().getString(R.string.goolge_play_link);
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_inte_subject));
            shareIntent.putExtra(Intent.EXTRA_TEXT, sAddress);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_title)));
            AnalyticsManager.getInstance().trackEvent("Friends", "Invite friends via Social Media");
            friendOptions.setSelection(0);
		}catch(Exception ex){ErrorLogger.log(ex);}
	}
	
	public void findFriendsTop(){
		try{
			hideAll();
			topTitle.setText(getString(R.string.friends));
			drawerLayout.a(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightFragment);
		} catch (Exception ex){
			ErrorLogger.log(TAG, "profileTop", ex);
		}			
	}
	/**
	 * Unlike conversationTop, sets red whatever the drawer flags are.
	 */
	public void editGroupTop(String name){
		try{
			hideAll();
			topTitle.setText(name);

			topbar_backgroup.setBackgroundColor(getResources().getColor(R.color.chateasy_red));
			
			drawerLayout.a(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightFragment);
		}catch(Exception ex){
			ErrorLogger.log(TAG, "profileTop", ex);
		}			
	}
	public void noticesTop(){
		try{
			hideAll();
			topTitle.setText(getString(R.string.notices));
			drawerLayout.a(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightFragment);
		} catch (Exception ex){
			ErrorLogger.log(TAG, "profileTop", ex);
		}			
	}
	/**
	 * Empty title with a red background.
	 */
	public void profileTop(){
		try{
			hideAll();
			topTitle.setText("");

			topbar_backgroup.setBackgroundColor(getResources().getColor(R.color.chateasy_red));
			
			
			drawerLayout.a(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightFragment);
		}catch(Exception ex){
			ErrorLogger.log(TAG, "profileTop", ex);
		}			
	}
	public void shopTop(){
		try{
			hideAll();
			topTitle.setText(getString(R.string.shop));
			drawerLayout.a(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightFragment);
		} catch (Exception ex){
			ErrorLogger.log(TAG, "profileTop", ex);
		}			
	}
	public void settingsTop(){
		try{
			hideAll();
			topTitle.setText(getString(R.string.settingsa));
			drawerLayout.a(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightFragment);
		} catch (Exception ex){
			ErrorLogger.log(TAG, "profileTop", ex);
		}			
	}

	/**
	 * Mirrors the menu-icon branch of onClick with the two frames swapped; the flag is set before
	 * the drawer calls.
	 */
	public void openRightFragment(){

		rightOpen = true;
		if(drawerLayout.k(leftFramgment))
			drawerLayout.i(leftFramgment);
		 
		if(!drawerLayout.k(rightFragment))
			drawerLayout.h(rightFragment);
		else drawerLayout.i(rightFragment);
	}
	
	

	
	/**
	 * Acts on the right frame only; the left frame is not touched here.
	 */
	public void closeDrawer(){
		try{
			drawerLayout.i(rightFragment);
		} catch (Exception ex){
			ErrorLogger.log(TAG, ex);
		}
	}
	
	public void setMainFragment(Fragment mainFragment){
		try{
			// Called before the same-kind check, so it runs even when no replacement happens.
			drawerLayout.b();
			
			Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
			
			// Nothing to do when a fragment of the same kind is already shown
			if((current instanceof HomeFragment && mainFragment instanceof HomeFragment) ||
					(current instanceof FriendsFragment && mainFragment instanceof FriendsFragment) ||
					(current instanceof ChatFragment && mainFragment instanceof ChatFragment) ||
					(current instanceof PushToTalkFragment && mainFragment instanceof PushToTalkFragment) ||
					(current instanceof ShopFragment && mainFragment instanceof ShopFragment) ||
					(current instanceof SettingsFragment && mainFragment instanceof SettingsFragment) ||
					(current instanceof ChannelsFragment && mainFragment instanceof ChannelsFragment) ||
					(current instanceof ProfileFragment && mainFragment instanceof ProfileFragment) ||
					(current instanceof NoticesFragment && mainFragment instanceof NoticesFragment))
				return;
			
			
			// Types not listed above, such as InviteFragment or YoutubeFragment, are always
			// replaced, even when one of the same type is showing.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(2130968577, 0,0,2130968578);
			transaction.a(R.id.container, mainFragment);
			transaction.a();
			// Runs the replacement now so the next findFragmentById call sees the new fragment.
			getSupportFragmentManager().executePendingTransactions();
			// Updated only after a replacement, never on the early return, so the field keeps
			// naming the shown fragment.
			this.mainFragment = mainFragment;
			((LeftMenuFragment)leftMenue).setCurrentFragment(this.mainFragment);

			// Resets the content background to the default colour for every newly shown screen.
			mainContainer.setBackgroundColor(Color.parseColor("#" + defaultColor));
		} catch (Exception ex){
			ErrorLogger.log(TAG, "setMainFragment", ex);
		}			
	}


	
	public void onClick(View view) {
		// Icons that open a spinner call performClick on it, which shows its dropdown; the chosen
		// entry is handled by the listener the matching *Top method set.
		switch (view.getId()) {
		case R.id.smaile:
			openRightFragment();			
			break;
		case R.id.menue_icon:
		case R.id.menue_icon_left:
			// Sets the left flag before the drawer calls, matching openRightFragment for the right
			// side.
			leftOpen = true;
			
			if(drawerLayout.k(rightFragment))
				drawerLayout.i(rightFragment);
			if(!drawerLayout.k(leftFramgment))
				drawerLayout.h(leftFramgment);
			else drawerLayout.i(leftFramgment);
			break;
		case R.id.plus_icon:
			chatOptions.performClick();
			break;
		case R.id.dot_icon:
			friendOptions.performClick();
			break;
		case R.id.dot_icon_youtube:
			youtubeOptions.performClick();
			break;
		default:
			break;
		}
	}
	

	


}
