/*
 * Shows a text message that contains a link, plus a card with preview metadata read from a cached
 * file. bindMessage sets the message text and hides the optional preview parts. It then asks
 * LinkPreviewHelper for a metadata request for the text. When there is none, it hides the card and
 * starts a background PreviewFetchTask with the extracted URL and the adapter. When one exists,
 * loadPreview parses its local file line by line and reveals each card part it finds. A thumbnail
 * is shown from cache or fetched by a ThumbnailDownloadTask thread.
 */
package app.chat.rows;

import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.FontSize;
import com.solrivia.ui.util.LinkPreviewHelper;
import com.solrivia.ui.util.PreviewFetchTask;
import com.solrivia.ui.util.ThumbnailDownloadTask;

import app.asset.AssetRequest;
import app.asset.ByteArrayAssetRequest;
import app.chat.model.MessageRec;
import app.image.ImageLoader;
import storage.JobExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.android.xmpp.R;

// The following views are used in the item row of each message.
public class LinkPreviewRow extends MessageHolder
{
    // Holds the other views as its children
    private CardView previewContainer;
    // Holds opengraph image
    private ImageView previewImage;
    // Holds opengraph title
    private TextView previewTitle;
    // Holds url preview in the message
    private TextView previewUrl;
    // Holds opengraph description
    private TextView previewDescription;
    /**
     * Message body; its font size and link colour are set once in createView.
     */
    private TextView messageText;
    /**
     * Adapter that created this row; the fetch and thumbnail tasks receive it.
     */
    private MessageListAdapter holder;

    @Override
    public void bindMessage(MessageRec message, ChatActivity chatActivity, AbstractBaseFragment fragment)
    {
        // Common binding from the base holder runs first, so the fields below override whatever it
        // sets.
        bind(message);

        String text = message.message.trim();
        messageText.setText(text);
        // Sent messages are drawn opaque black and received ones opaque grey.
        messageText.setTextColor(message.isSent ? 0xFF000000 : 0xFF808080);

        // Drawing the preview
        previewDescription.setVisibility(View.GONE);
        // The title and URL views are not reset here, so they keep their state from an earlier
        // bind until loadPreview finds values.
        previewImage.setVisibility(View.GONE);

        // Whitespace-only messages become empty after trim, so they skip the preview entirely.
        if (AppUtils.isNotEmpty(text))
        {
            AssetRequest metadataRequest = LinkPreviewHelper.findWebRequest(text);

            // Without cached metadata the card stays hidden; the fetch runs off the UI thread with
            // the adapter it needs.
            if (metadataRequest == null)
            {
                previewContainer.setVisibility(View.GONE);
                new Thread(new PreviewFetchTask(LinkPreviewHelper.extractUrl(text), holder)).start();
            }

            // With a null request this call does nothing, so only the fetch started above can
            // later supply a preview.
            loadPreview(metadataRequest);
        }
    }

    @Override
    protected View createView(MessageListAdapter holder, ViewGroup root)
    {
        LinkPreviewRow holderView = new LinkPreviewRow();

        holderView.holder = holder;

        View view = holderView.holder.inflater.inflate(R.layout.message_row_type_link, root, false);

        // Base views must be set up on the new holder before the link-specific views are looked up
        // from the same inflated view.
        initViews(holderView, holderView.holder, view);

        // Creating the Link Preview View holders
        holderView.previewContainer = (CardView) view.findViewById(R.id.link_preview_container);
        holderView.previewTitle = (TextView) view.findViewById(R.id.link_preview_title);
        holderView.previewUrl = (TextView) view.findViewById(R.id.link_preview_url);
        holderView.previewDescription = (TextView) view.findViewById(R.id.link_preview_description);
        holderView.previewImage = (ImageView) view.findViewById(R.id.link_preview_image);

        // Creating the TextView that will hold the message content
        holderView.messageText = (TextView) view.findViewById(R.id.message);
        holderView.messageText.setTextSize(FontSize.getFontSize());

        // Make url links more noticeable in messages
        holderView.messageText.setLinkTextColor(0xFF05C5CF);

        return view;
    }

    @Override
    public boolean acceptsType(int type)
    {
        return type == 14;
    }

    /**
     * Each line is routed by the first key it contains, checked in the order title, description,
     * root, thumb. A line holding two keys only feeds the earlier one. For example, "title:Hello"
     * makes the card and title visible with "Hello". A line with an empty value, such as "root:",
     * changes nothing.
     */
    private void loadPreview(AssetRequest metadataRequest)
    {
        if (metadataRequest != null)
        {
            try
            {
                String fileName = metadataRequest.localPath;
                String line;

                BufferedReader reader = new BufferedReader(new FileReader(new File(fileName)));

                while ((line = reader.readLine()) != null)
                {
                    // contains matches the key anywhere in the line, not only as a prefix.
                    if (line.contains("title"))
                    {
                        line = line.replace("title:","");
                        if (AppUtils.isNotEmpty(line))
                        {
                            previewContainer.setVisibility(View.VISIBLE);
                            previewTitle.setVisibility(View.VISIBLE);
                            previewTitle.setText(line);
                        }
                    }
                    else if (line.contains("description"))
                    {
                        line = line.replace("description:","");
                        if (AppUtils.isNotEmpty(line))
                        {
                            previewContainer.setVisibility(View.VISIBLE);
                            previewDescription.setVisibility(View.VISIBLE);
                            previewDescription.setText(line);
                        }
                    }
                    else if (line.contains("root"))
                    {
                        line = line.replace("root:","");
                        if (AppUtils.isNotEmpty(line))
                        {
                            previewContainer.setVisibility(View.VISIBLE);
                            previewUrl.setVisibility(View.VISIBLE);
                            previewUrl.setText(line);
                        }
                    }
                    else if (line.contains("thumb"))
                    {
                        line = line.replace("thumb:","");

                        // Sets a preview thumbnail
                        if (AppUtils.isNotEmpty(line))
                        {
                            // The line is treated as a thumbnail key, and it is only used when its
                            // data is already cached locally.
                            ByteArrayAssetRequest metadataThumbRequest = null;

                            if (AppUtils.isNotEmpty(line))
                            {
                                metadataThumbRequest = new ByteArrayAssetRequest(line);
                                if (!metadataThumbRequest.hasCachedData())
                                {
                                    metadataThumbRequest = null;
                                }
                            }

                            // On a cache miss the image stays hidden while a background download
                            // runs. The adapter is passed along, and the image can be shown on a
                            // later bind.
                            if (metadataThumbRequest == null)
                            {
                                previewImage.setVisibility(View.GONE);
                                // Starts the thumbnail download
                                new Thread(new ThumbnailDownloadTask(line, holder)).start();
                            }
                            else
                            {
                                previewImage.setVisibility(View.VISIBLE);
                                // Cached bytes are decoded off the UI thread and bound to the
                                // preview image.
                                JobExecutor.submit(metadataThumbRequest, ImageLoader.bindView(previewImage));
                            }
                        }
                    }
                }
                reader.close();
            }
            catch (IOException e)
            {
                // A read failure is only logged; any views already made visible before the error
                // stay visible.
                Log.e("LinkPreviewRow", new StringBuilder("An error occurred while reading file: ").append(metadataRequest.localPath).toString(), e);
            }
        }
    }
}
