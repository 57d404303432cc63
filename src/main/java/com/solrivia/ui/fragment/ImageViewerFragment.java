/*
 * Shows one image file. The path arrives in the fragment arguments, a FileAssetRequest for it is
 * run through JobExecutor and bound to the ImageView, and the displayed bitmap is recycled when
 * the fragment detaches.
 */
package com.solrivia.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.asset.FileAssetRequest;
import app.image.ImageLoader;
import storage.JobExecutor;

import org.apache.android.xmpp.R;

public class ImageViewerFragment extends AbstractBaseFragment implements View.OnClickListener {
  /**
   * Create a new {@link ImageViewerFragment}initialized with the the file path.
   *
   * @param path the file path to point the image resource
   * @return The newly created fragment instance.
   */
  public static ImageViewerFragment newInstance(final String path) {
    final ImageViewerFragment fragment = new ImageViewerFragment();
    final Bundle args = new Bundle();
    args.putString("view_file_path", path);
    fragment.setArguments(args);
    return fragment;
  }

  protected ImageView imageView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.image_viewer, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    imageView = (ImageView) view.findViewById(R.id.image_to_view);
    // A missing argument gives an empty path instead of null.
    String filePath = getArguments().getString("view_file_path", "");

    final FileAssetRequest request = new FileAssetRequest(filePath);
    // The cached entry is removed before submitting, so the request is not served from an earlier
    // cached result for the same path.
    request.removeFromCache();

    // ImageLoader.bindView delivers the loaded image to imageView.
    JobExecutor.submit(request, ImageLoader.bindView(imageView));
  }

  @Override
  public void onClick(View view) {
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // imageView is null if the view was never created.
    if (imageView != null) {
      Drawable drawable = imageView.getDrawable();
      if (drawable instanceof BitmapDrawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap != null) {
          // Recycling frees the bitmap memory right away, and after that the bitmap cannot be
          // drawn again.
          bitmap.recycle();
        }
      }
    }
  }
}
