/*
 * Expandable list of sticker packs in which each group is a pack and each child row shows up to
 * three of that pack's stickers. Callers fill the public groups and childrenByGroup, and stickers
 * are looked up by the group's name. Tapping a sticker posts a StickerSelectedEvent carrying its
 * key on the default EventBus and dismisses the picker dialog. clickPending lets only one tap
 * through for the life of the adapter.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.model.LevelRec;
import app.chat.model.StickerLibRec;
import app.image.ImageLoader;
import app.s3.S3AssetRequest;
import app.sticker.StickerPickerDialog;

import events.StickerSelectedEvent;

import com.solrivia.model.util.sticker.StickerManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.StickerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.android.xmpp.R;
import storage.JobExecutor;

public final class StickerListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
    /**
     * 8dp converted to pixels and rounded: density 2.0 gives (int) 16.5 = 16.
     */
    private final int padding;
    public final List<StickerLibRec> groups = new ArrayList<>();
    /**
     * A group whose name has no entry here reports zero child rows, because getChildrenCount
     * swallows the resulting exception.
     */
    public final Map<String, List<LevelRec>> childrenByGroup = new HashMap<>();
    /**
     * Set on the first accepted tap and never cleared here, so every later tap on this adapter is
     * ignored.
     */
    private volatile boolean clickPending;
    private final StickerPickerDialog chatController;
    private final LayoutInflater inflater;

    public StickerListAdapter(final ChatActivity activity, final StickerPickerDialog chatController) {
        clickPending = false;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        padding = (int) (8.0F * activity.getResources().getDisplayMetrics().density + 0.5F);
        this.chatController = chatController;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        final StickerLibRec group = (StickerLibRec) groups.get(groupPosition);
        final LevelRec sticker = (LevelRec) ((List) childrenByGroup.get(group.name)).get(childPosition);
        System.out.println(sticker.key);
        return null;
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        return 0L;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                   View convertView, ViewGroup parent) {
        final StickerLibRec group = (StickerLibRec) getGroup(groupPosition);
        if (convertView == null) {
            // A holder is made only for newly inflated rows. Recycled rows reuse the holder stored
            // in their tag.
            StickerListAdapter.StickerChildHolder holder = new StickerListAdapter.StickerChildHolder();
            convertView = inflater.inflate(R.layout.conversation_sticker_nested_row, null);
            holder.iconViews[0] = (ImageView) convertView.findViewById(R.id.sticker1);
            holder.iconViews[1] = (ImageView) convertView.findViewById(R.id.sticker2);
            holder.iconViews[2] = (ImageView) convertView.findViewById(R.id.sticker3);
            convertView.setTag(holder);
        }

        final StickerListAdapter.StickerChildHolder holder = (StickerListAdapter.StickerChildHolder) convertView.getTag();

        for (int i = 0; i < 3; ++i) {
            // Row childPosition covers stickers 3*childPosition to 3*childPosition+2. With 7
            // stickers, row 2 shows only index 6, and slots 1 and 2 become INVISIBLE, which keeps
            // their width so the shown icon stays in its column.
            final int index = childPosition * 3 + i;
            if (index < childrenByGroup.get(group.name).size()) {
                holder.iconViews[i].setVisibility(View.VISIBLE);
                final LevelRec sticker = childrenByGroup.get(group.name).get(index);
                // Stickers whose asset is not available locally show the placeholder first, and
                // loadSticker is then asked to load them.
                if (!StickerUtils.getImageAsset(sticker).isAvailable()) {
                    holder.iconViews[i].setImageResource(R.drawable.sticker_placeholder);
                }
                StickerUtils.loadSticker(sticker, holder.iconViews[i], null,
                        false, 0);
                ((View) holder.iconViews[i].getParent()).setTag(sticker);
                holder.iconViews[i].setOnClickListener(this);
            } else {
                holder.iconViews[i].setVisibility(View.INVISIBLE);
            }
        }

        // Bottom padding is added only to a group's last row, which leaves a gap between packs.
        convertView.setPadding(0, padding, 0, isLastChild ? padding : 0);
        return convertView;
    }


    @Override
    public final int getChildrenCount(int groupPosition) {
        int count = 0;

        try {
            final StickerLibRec group = groups.get(groupPosition);
            // The row count is the sticker count divided by three and rounded up: 7 stickers give
            // 3 rows and 0 give 0. Any exception, such as a bad position or a missing list, gives
            // 0.
            count = (int) Math.ceil(childrenByGroup.get(group.name).size() / 3.0D);
        } catch (Exception ignored) {
        }

        return count;
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return groups.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return 0L;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                   ViewGroup parent) {
        final StickerLibRec group = groups.get(groupPosition);
        if (convertView == null) {
            final StickerListAdapter.StickerGroupHolder holder = new StickerListAdapter.StickerGroupHolder();
            convertView = inflater.inflate(R.layout.conversation_sticker_row, null);
            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.sticker_thumbnail);
            holder.titleView = (TextView) convertView.findViewById(R.id.sticker_title);
            holder.detailView = (TextView) convertView.findViewById(R.id.sticker_detail);
            convertView.setTag(holder);
        }

        final StickerListAdapter.StickerGroupHolder holder = (StickerListAdapter.StickerGroupHolder) convertView.getTag();
        holder.group = group;
        holder.detailView.setText(group.author);
        holder.titleView.setText(group.description);

        new StringBuilder("sticker title: ")
                .append(group.description)
                .append(" description: ")
                .append(group.author);

        // The thumbnail path is "<name>/v2/<name>@2x.png", built with File.separator. It is
        // requested from the sticker folder through S3AssetRequest each time the group row binds,
        // and bound to the view asynchronously.
        final String url = group.name + File.separator + "v2" + File.separator + group.name + "@2x.png";
        JobExecutor.submit(new S3AssetRequest(StickerManager.getStickerFolder(), url), ImageLoader.bindView(holder.thumbnailView));
        return convertView;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public final void onClick(View v) {
        // The lock together with the volatile flag means two taps arriving at once post a single
        // event.
        synchronized (this) {
            final View stickerChild = (View) v.getParent();
            if (stickerChild != null) {
                final Object stickerObject = stickerChild.getTag();
                // Only views tagged with a LevelRec count as sticker taps.
                if (stickerObject instanceof LevelRec && !clickPending) {
                    clickPending = true;
                    de.greenrobot.event.EventBus.getDefault().post(new StickerSelectedEvent(((LevelRec) stickerObject).key));
                    DialogUtils.dismissDialogFragmentSafely(chatController);
                }
            }
        }
    }

    private static final class StickerChildHolder {
        final ImageView[] iconViews;

        private StickerChildHolder() {
            iconViews = new ImageView[3];
        }
    }

    /**
     * The group field is public, so code holding the row's tag can reach the bound pack.
     */
    public static final class StickerGroupHolder {
        ImageView thumbnailView;
        TextView titleView;
        TextView detailView;
        public StickerLibRec group;
    }
}
