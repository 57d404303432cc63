/*
 * Shows a user's avatar or cover image in a viewer: newInstance packs the jid and the image type
 * into arguments, and onViewCreated resolves a request for that jid with the flag true. When that
 * request is already cached it is bound straight away. Otherwise the request resolved with the
 * flag false is bound first, and the first request then loads behind an indeterminate progress
 * bar. A background wait hides the bar once the load is done or ten seconds have passed.
 */
package com.solrivia.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.CoverLoader;

import app.asset.AssetRequest;
import app.image.ImageLoader;
import app.profile.Jid;
import storage.JobExecutor;

import org.apache.android.xmpp.R;

public final class ProfileImageViewerFragment extends ImageViewerFragment implements View.OnClickListener {

    public static ProfileImageViewerFragment newInstance(Jid jid, boolean isAvatar) {
        ProfileImageViewerFragment f = new ProfileImageViewerFragment();
        Bundle args = new Bundle();
        args.putString("jid", jid.toString());
        // image_type is always "avatar" or "cover"; onViewCreated reads any value other than
        // "avatar" as a cover.
        args.putString("image_type", isAvatar ? "avatar" : "cover");
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_viewer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        imageView = (ImageView)view.findViewById(R.id.image_to_view);

        // The default of "" keeps equals from failing when the key is missing, so the image is
        // treated as a cover.
        final boolean isAvatar = getArguments().getString("image_type", "").equals("avatar");
        final String jid = getArguments().getString("jid");

        AssetRequest asset = isAvatar
                ? AvatarUtils.resolveAvatar(jid, true, null)
                : CoverLoader.getInstance().resolveCoverRequest(jid, true, null);

        if (asset != null && asset.isCached()) {
            JobExecutor.submit(asset, ImageLoader.bindView(imageView));
        } else {
            AssetRequest icon = isAvatar
                    ? AvatarUtils.resolveAvatar(jid, false, null)
                    : CoverLoader.getInstance().resolveCoverRequest(jid, false, null);
            if (icon != null) {
                // A cached icon is bound with submitAndWait, so it is in place before the main
                // request is queued; an uncached icon is queued without waiting.
                if (icon.isCached()) {
                    JobExecutor.submitAndWait(icon, ImageLoader.bindView(imageView));
                } else {
                    JobExecutor.submit(icon, ImageLoader.bindView(imageView));
                }
            }

            if (asset != null) {
                ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.viewer_progress);

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                }

                JobExecutor.submit(asset, ImageLoader.bindView(imageView));
                // waits up to ten seconds for the full image, then hides the progress bar
                AppUtils.execute2(new Runnable() {
                    @Override
                    public void run() {
                        // Time is counted in whole seconds and asset.done is polled every 200 ms.
                        // Example: starting at second 100, the loop stops at second 110, because
                        // 110 - 10 < 100 is false, so the wait lasts between nine and ten seconds.
                        long timestamp = System.nanoTime() / 1000000000;
                        while (!asset.done && (System.nanoTime() / 1000000000 - 10L) < timestamp) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ignore) {
                            }
                        }
                        // The progress bar is a view, so hiding it is posted to the main thread
                        // instead of being done from the background thread.
                        AppUtils.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

}
