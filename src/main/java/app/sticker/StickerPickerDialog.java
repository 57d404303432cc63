/*
 * Picker fragment that lists visible sticker packs as groups in an expandable list and loads a
 * pack's stickers when its group is tapped. PackLoader and StickerLoader read the databases on
 * background threads and merge the results into the shared adapter on the main thread, skipping
 * entries that are already present. At most one group is expanded at a time, tracked in
 * expandedGroup. A StickersSyncedEvent reloads the packs, and onDetach nulls the adapter so that
 * results arriving later are dropped.
 */
package app.sticker;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;

import analytics.Analytics;

import app.adapter.StickerListAdapter;
import app.chat.model.LevelRec;
import app.chat.model.StickerLibRec;
import app.database.StickerDao;
import app.database.StickerLibDao;

import events.StickersSyncedEvent;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.android.xmpp.R;

/**
 * Dialog that lists the sticker packs and their stickers.
 *
 */
public final class StickerPickerDialog extends AbstractBaseFragment {

	/**
	 * Position of the expanded group, or -1 when none is expanded.
	 */
	private int expandedGroup = -1;

	private ExpandableListView listView;
	private StickerListAdapter adapter;
	private StickerLoader stickerLoader;
	private PackLoader packLoader;
	private final Object lock = new Object();
	View getMoreButton;

	public static StickerPickerDialog newInstance() {
		StickerPickerDialog f = new StickerPickerDialog();
		Bundle args = new Bundle();
		args.putBoolean("doNotRestoreToolbarOnResume", true);
		f.setArguments(args);
		return f;
	}
	
	private final class StickerLoader extends AsyncTask<Void, Void, List<LevelRec>> {

		private final StickerLibRec lib;
		
		public StickerLoader(StickerLibRec group) {
			this.lib = group;
		}

		@Override
		protected List<LevelRec> doInBackground(Void... params) {
			// A null pack yields null rather than a list; the click handler only creates loaders
			// for non-null packs.
			if (lib == null)
				return null;
			return StickerDao.getInstance().getStickersByLib(lib.name);
		}

		@Override
		protected void onPostExecute(List<LevelRec> stickers) {
			// Skipped when the pack already holds all results. Otherwise each missing sticker is
			// filed under its own pack name (title), which may differ from lib.name, and contains() keeps
			// out duplicates.
			if (!stickers.isEmpty()) {
				// The field is read once, because onDetach sets it to null.
				StickerListAdapter listAdapter = adapter;
				if (listAdapter != null) {
					String libName = lib.name;
					// only add when the pack does not already hold all of them
					if (!(listAdapter.childrenByGroup.containsKey(libName) && listAdapter.childrenByGroup.get(libName).containsAll(stickers))) {
						for (LevelRec sticker : stickers) {
							if (!listAdapter.childrenByGroup.containsKey(sticker.title)) {
								listAdapter.childrenByGroup.put(sticker.title, new ArrayList<LevelRec>());
							}
							if (!listAdapter.childrenByGroup.get(sticker.title).contains(sticker)) {
								listAdapter.childrenByGroup.get(sticker.title).add(sticker);
							}
						}
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private final class PackLoader extends AsyncTask<Void, Void, Void> {

		private List<StickerLibRec> libs;

		@Override
		protected Void doInBackground(Void... params) {
			// Assigned on the background thread and read in onPostExecute, which AsyncTask runs
			// after doInBackground has finished.
			libs = StickerLibDao.getInstance().getVisibleLibs();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (adapter != null && !libs.isEmpty()) {
				for (StickerLibRec lib : libs) {
					// The "bot" pack is never listed, and packs already in groups (as judged by
					// equals) are not added twice on a reload.
					if (!"bot".equals(lib.name)) {
						if (!adapter.groups.contains(lib)) {
							adapter.groups.add(lib);
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Analytics.trackScreen(getActivity(), "stickers");
		Dialog dialog = new Dialog(getActivity(), R.style.SolriviaDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = dialog.getLayoutInflater();
		View content = inflater.inflate(R.layout.conversation_sticker_layout, null);
		dialog.setContentView(content);
		View footerView = inflater.inflate(R.layout.conversation_sticker_empty_row, null, false);

		dialog.setCanceledOnTouchOutside(true);

		adapter = new StickerListAdapter((ChatActivity)getActivity(), StickerPickerDialog.this);
		listView = (ExpandableListView) content.findViewById(R.id.list);
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		listView.setOnGroupClickListener( new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Tapping the open group collapses it and stops there; tapping another group
				// collapses the open one first. For example, with group 2 open, tapping 2 leaves
				// none open, while tapping 5 closes 2 and opens 5.
				if (expandedGroup != -1) {
					if (groupPosition == expandedGroup) {
						listView.collapseGroup(groupPosition);
						expandedGroup = -1;
						return true;
					} else listView.collapseGroup(expandedGroup);
				}
				StickerLibRec lib = null;
				if (v.getTag() instanceof StickerListAdapter.StickerGroupHolder) {
					lib = ((StickerListAdapter.StickerGroupHolder) v.getTag()).group;
					// A new loader starts only when none is running, so a tap made while a load is
					// in progress expands the group without fetching its stickers.
					if ((stickerLoader == null || stickerLoader.getStatus() != AsyncTask.Status.RUNNING) && lib != null) {
						stickerLoader = new StickerLoader(lib);
						stickerLoader.execute();
					}
				}

				listView.expandGroup(groupPosition);
				expandedGroup = groupPosition;
				listView.setSelection(groupPosition);
				return true;
			}
		});
				
		synchronized (lock) {
			getMoreButton = content.findViewById(R.id.getMoreBtn);
			// The Get More button is hidden by a runnable posted to the main thread, which checks
			// that the view was found.
			AppUtils.postToMainThread(new Runnable() {
				
				@Override
				public void run() {
					if (getMoreButton != null) {
						getMoreButton.setVisibility(View.GONE);		
					}		
				}
			});
		}
				
		loadPacks();

		return dialog;
	}

	/** Loads the visible packs into the list; avoids overlapping loads. */
	private void loadPacks() {
		// A load that is still running is not duplicated; a new one starts only after it finishes.
		if (packLoader == null || packLoader.getStatus() != AsyncTask.Status.RUNNING) {
			packLoader = new PackLoader();
			packLoader.execute();
		}
	}

	/** A finished sticker sync brings its packs into the open picker. */
	public void onEventMainThread(StickersSyncedEvent event) {
		loadPacks();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		adapter = null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    View view = getView();
	    if (view != null) {
	    	View getMoreStickerLayout =  view.findViewById(R.id.getMoreStickerLayout);
		    if (getMoreStickerLayout != null) {
		    	// The Get More layout is hidden in landscape and shown in any other orientation.
		    	getMoreStickerLayout.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
		    }	    	
	    }
	    
	}

}
