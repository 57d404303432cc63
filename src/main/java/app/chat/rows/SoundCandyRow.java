/*
 * Shows a voice message as a turntable: a record with a filter image at its centre, a needle, a
 * size label and a time label. bindMessage reads the filter, version, duration and byte size from
 * the message metadata. It registers the row in the adapter's downloadStates map under the message
 * key, so transfer and playback updates can reach it. refresh resolves the filter image from local
 * storage and starts a download if needed. applyProgress drives playback: the first call starts
 * spinning, later calls count the remaining time down, and -1 stops playback.
 */
package app.chat.rows;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.SoundCandyDownloadTask;
import com.solrivia.comm.xmpp.managers.SoundCandyManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;

import app.asset.AssetRequest;
import app.asset.InputStreamAssetRequest;
import app.chat.model.MessageRec;
import app.chat.model.ResourceInfo;
import app.database.SoundCandyDao;
import app.image.ImageLoader;
import extensions.MessageMetadata;
import storage.JobExecutor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.android.xmpp.R;

public class SoundCandyRow extends TransferMessageHolder
{
    /**
     * Adapter whose downloadStates map links message keys to the row currently showing them.
     */
    private MessageListAdapter adapter;

    private String filter;
    private String version;
    /**
     * Filter resource when it is available locally, otherwise null.
     */
    private AssetRequest cachedFilter;

    private ImageView actionIcon = null;
    private RelativeLayout recordHolder = null;
    private ImageView needle = null;
    private ProgressBar progressBar = null;
    private ImageView recordCenter = null;

    private TextView sizeLabel = null;

    private int duration;
    private int sizeBytes = 0;
    /**
     * True from the first applyProgress call until a -1 update ends playback.
     */
    private boolean spinning = false;

    /**
     * Animates the needle rotation from start to end degrees over 500 ms on each frame.
     */
    private void rotateNeedle(float start, float end)
    {
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                needle.setRotation((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Puts the row into its ready state: play icon, hidden progress bar and full duration text. It
     * then resolves the centre image.
     */
    private void refresh()
    {
        actionIcon.setImageResource(R.drawable.soundcandy_turntable_play_ptt_bubble);
        progressBar.setVisibility(View.INVISIBLE);
        sizeLabel.setText(durationText());

        if (AppUtils.isNotEmpty(filter))
        {
            // Looks for the exact filter version first, then falls back to a lookup with a null
            // version.
            ResourceInfo filterResource = SoundCandyDao.findCandy(SoundCandyManager.baseName(filter), version);
            if (filterResource == null)
            {
                filterResource = SoundCandyDao.findCandy(SoundCandyManager.baseName(filter), null);
            }
            // A missing or uncached filter starts a background download targeted at the centre
            // image. Meanwhile a bundled placeholder is bound.
            if ((filterResource == null) ||
                (!filterResource.openResource().isCached()))
            {
                cachedFilter = null;
                new Thread(new SoundCandyDownloadTask(SoundCandyManager.getInstance(), SoundCandyManager.baseName(filter), version, recordCenter)).start();
            }
            else
            {
                cachedFilter = filterResource.openResource();
            }

            if (cachedFilter == null)
            {
                JobExecutor.submit(new InputStreamAssetRequest("couldNotCorrectlyDownloadFilter", App.context.getResources().openRawResource(R.drawable.filter_none)), ImageLoader.bindView(recordCenter));
            }
            else
            {
                JobExecutor.submit(cachedFilter, ImageLoader.bindViewWithSequence(recordCenter, "ICON"));
            }
        }
    }

    /**
     * Formats whole seconds as minutes and seconds, for example 75 gives "01:15". UTC keeps the
     * local offset out of the epoch-based Date. Hours are not shown, so 3661 gives "01:01".
     */
    private static String formatTime(int seconds)
    {
        DateFormat fmt = new SimpleDateFormat("mm:ss", App.getLocale());
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date((long) seconds * 1000));
    }

    private String durationText()
    {
        // A duration of zero or less is shown as "00:01".
        return formatTime(duration > 0 ? duration : 1);
    }


    @Override
    public void bindMessage(MessageRec message, ChatActivity chatActivity, AbstractBaseFragment fragment)
    {
        new StringBuilder("soundcandy: ").append(message.thumbnailPath);

        bind(message);

        // The view tag holds the message this row showed before. Its map entry is dropped so
        // updates for that message no longer reach this reused row.
        MessageRec oldMessage = (MessageRec) contentView.getTag();
        if (oldMessage != null)
        {
            adapter.downloadStates.remove(oldMessage.uniqueKey);
        }

        // Messages without filter metadata fall back to "vanilla__rec".
        filter = MessageMetadata.getFilterFromMetadata(message.thumbnailPath);
        if (!AppUtils.isNotEmpty(filter))
        {
            filter = "vanilla__rec";
        }

        version = MessageMetadata.getVersionFromMetadata(message.thumbnailPath);

        try
        {
            String d = MessageMetadata.getDurationFromMetadata(message.thumbnailPath);
            // Fractional seconds are truncated, so "12.7" becomes 12; text that cannot be parsed
            // falls back to 10.
            duration = (int) Float.parseFloat(d);
        }
        catch (NumberFormatException e)
        {
            new StringBuilder("Unable to parse number: ").append(e.toString());

            // Unparseable - take a guess.
            duration = 10;
        }

        try
        {
            sizeBytes = Integer.parseInt(MessageMetadata.getBytesFromMetadata(message.thumbnailPath));;

            String sizeLabelText = "";
            if (sizeBytes > 0)
            {
                // Kilobytes are counted in units of 1000. For example, 1500 bytes shows 1 and 999
                // bytes rounds up to 1. A size of zero or less gives an empty label.
                int sizeKb = (sizeBytes / 1000);
                if (sizeKb <= 0) sizeKb = 1;  // Round up.

                sizeLabelText = String.format(App.getLocale(), App.context.getResources().getString(R.string.units_kb), sizeKb);
            }

            sizeLabel.setText(sizeLabelText);
        }
        catch (NumberFormatException e)
        {
            new StringBuilder("Unable to parse number: ").append(e.toString());
        }

        // Draw progress if necessary, and update button icon.
        progressBar.setMax(100);
        // If the size fails to parse, the label keeps its previous text until refresh overwrites
        // it.
        progressBar.setProgress(0);

        // Sent messages, and received ones whose media URL is set, are shown as ready.
        if (message.isSent || !message.mediaUrl.isEmpty())
        {
            refresh();
        }

        // Register this row so that transfer updates for the message reach it.
        adapter.downloadStates.put(message.uniqueKey, this);

        new StringBuilder("Sound candy transfer progress=").append(message.senderId);
        // senderId is used here as the transfer percentage, so 100 counts as complete.
        if (message.senderId == 100)
        {
            refresh();
        }

        progressBar.setProgress(message.senderId);
    }

    @Override
    public void onProgress(int progress)
    {
        // We use applyProgress, not onProgress.
    }

    /**
     * progress is elapsed playback in milliseconds, or -1 at the end. Remaining time is duration
     * minus (progress - 500) / 1000 with integer division, floored at 0. For a 10-second clip,
     * 3700 gives 3 and shows "00:07". 0 gives (-500)/1000 = 0 and shows the full "00:10".
     */
    @Override
    public void applyProgress(int progress)
    {
        if (spinning)
        {
            // -1 means playback has finished.
            if (progress == -1)
            {
                // Stopping reverses the start: play icon, full duration, no spin, and the needle
                // swings back to 0 from the side it moved to.
                spinning = false;

                actionIcon.setImageResource(R.drawable.soundcandy_turntable_play_ptt_bubble);
                sizeLabel.setText(durationText());

                recordHolder.clearAnimation();
                if (App.diagnosticsEnabled)
                {
                    rotateNeedle(-35, 0);
                }
                else
                {
                    rotateNeedle(35, 0);
                }
            }
            else
            {
                sizeLabel.setText(formatTime(Math.max(0, duration - ((progress - 500) / 1000))));
            }
        }
        else
        {
            // The first update starts the record spinning and swings the needle 35 degrees. The
            // direction is mirrored when diagnostics are enabled.
            spinning = true;

            Animation rec = AnimationUtils.loadAnimation(App.context, R.anim.rotate_around_center_point);
            recordHolder.startAnimation(rec);

            if (App.diagnosticsEnabled)
            {
                rotateNeedle(0, -35);
            }
            else
            {
                rotateNeedle(0, 35);
            }

            actionIcon.setImageResource(R.drawable.soundcandy_turntable_stop_ppt_bubble);
            sizeLabel.setText(formatTime(Math.max(0, duration - ((progress - 500) / 1000))));
        }
    }

    @Override
    protected View createView(MessageListAdapter adapter, ViewGroup root)
    {
        SoundCandyRow holder = new SoundCandyRow();

        holder.adapter = adapter;

        View view = adapter.inflater.inflate(R.layout.message_row_type_soundcandy, root, false);

        initViews(holder, adapter, view);

        holder.actionIcon = (ImageView) view.findViewById(R.id.soundcandy_action);
        // Rows start with the download icon; refresh swaps in the play icon once the message is
        // ready.
        holder.actionIcon.setImageResource(R.drawable.soundcandy_turntable_ptt_download);
        holder.recordHolder = (RelativeLayout) view.findViewById(R.id.soundcandy_record_holder);
        holder.needle = (ImageView) view.findViewById(R.id.soundcandy_needle);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.playback_progress);
        holder.recordCenter = (ImageView) view.findViewById(R.id.soundcandy_record_center);
        holder.recordCenter.setImageResource(R.drawable.soundcandy_turntable_soundcandy);
        holder.sizeLabel = (TextView) view.findViewById(R.id.soundcandy_progress);

        return view;
    }

    @Override
    public boolean acceptsType(int type)
    {
        // Only message type 5 uses this row.
        return type == 5;
    }
}
