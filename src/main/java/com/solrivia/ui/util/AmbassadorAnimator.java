package com.solrivia.ui.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import app.profile.ContactsLoader;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * class providing the loop animation for the welcome screen, picks
 * asset images and cycles these with a fadein fadeout effect.
 * To change this it's important to understand how loopFrames is used in
 * createLoopAnimator. Currently we have 17 unique frames, our frame
 * list has them twice.
 */
public final class AmbassadorAnimator
{
    // fraction of each frame after which the next frame fades in
    private static final double fadeout = 0.6382978723404256;
    private static final int[] frameIndices = new int[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16};
    /**
     * Holds frameIndices twice: 34 entries, where positions 0-16 and 17-33 carry the same values.
     */
    private static int[] loopFrames = new int[frameIndices.length * 2];
    static
    {
        // copy the frame order twice to make a simple loop
        for (int i=0; i<2; i++)
        {
            System.arraycopy(frameIndices, 0, loopFrames, frameIndices.length * i, frameIndices.length);
        }
    }

    public static Animator createLoopAnimator(
      final Context context, final CircleImageView leftIn, final CircleImageView rightIn,
      final ContactsLoader.ValueSupplier<String> randomAssetValue)
    {
        final ValueAnimator fadeInOut = ValueAnimator.ofFloat(0, 1);
        // Each frame lasts 4700 ms, so one loop is 34 × 4700 = 159800 ms.
        long duration = loopFrames.length * 4700L;
        fadeInOut.setDuration(duration);

        new StringBuilder("ambassador loop length=").append(loopFrames.length).append(" duration=").append(duration);

        fadeInOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            Integer prevFrameL = null;
            Integer prevFrameR = null;

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // most of the stuff below are checks to avoid updating the imageview on every frame
                double val = (Float) animation.getAnimatedValue();

                // Maps the animated fraction to a frame: 0.5 gives (int)17.0 % 34 = 17. The modulo
                // turns the end value 1.0 (34) back into 0.
                int curFrameL = (int)(loopFrames.length * val) % loopFrames.length;
                // The next frame wraps around, so 33 is followed by 0.
                int curFrameR = (curFrameL+1) % loopFrames.length;

                // Even frames use leftIn as the front view and odd frames use rightIn. The view
                // that faded in therefore becomes the front on the next frame.
                CircleImageView frontView = (curFrameL % 2 == 0) ? leftIn : rightIn;
                CircleImageView backView = (frontView == leftIn) ? rightIn : leftIn;

                // load initial frames
                if (prevFrameL == null)
                {
                    // Runs only on the first update, giving both views an image before any fading.
                    prevFrameL = loopFrames[0];
                    prevFrameR = loopFrames[1];
                    try
                    {
                        // load the first images and set the imageviews
                        frontView.setImageBitmap(loadAsset(context, randomAssetValue.get()));
                        backView.setImageBitmap(loadAsset(context, randomAssetValue.get()));
                    }
                    catch (IOException e)
                    {
                        e.toString();
                    }
                }

                // Integer != int unboxes the Integer, so this compares values, not references.
                if (prevFrameL != loopFrames[curFrameL])
                {
                    prevFrameL = loopFrames[curFrameL]; // loading occurs at the backView in switching block
                }

                // when loading new, the backView contains the right (next) frame
                if (prevFrameR != loopFrames[curFrameR])
                {
                    // A new random asset is loaded into the hidden view only when the next frame
                    // index changes, i.e. once per frame rather than on every tick. The indices
                    // drive timing only; which image shows comes from randomAssetValue.
                    prevFrameR = loopFrames[curFrameR];
                    try
                    {
                        backView.setImageBitmap(loadAsset(context, randomAssetValue.get()));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                // fade the current to nothing, which will show the new frame underneath
                double r = val * loopFrames.length;
                // beta is the position within the current frame, in the range 0 to 1.
                double beta = r-Math.floor(r);
                if (beta >= fadeout) // start fading after fadeout is reached
                {
                    backView.setVisibility(View.VISIBLE);
                    // Rescales beta from [fadeout, 1) to [0, 1). Halfway between fadeout and 1,
                    // both views are at alpha 0.5.
                    double progress = (beta-fadeout)/(1.0-fadeout);
                    backView.setAlpha((float) progress);
                    frontView.setAlpha((float) (1.0-progress));
                }
                else
                {
                    // Until the fade starts, the back view stays hidden, so the newly loaded image
                    // is not seen appearing.
                    backView.setVisibility(View.INVISIBLE);
                    backView.setAlpha(0.0f); // don't draw me
                }
            }
        });
        return fadeInOut;
    }


    /**
     * AssetManager.open throws IOException when the asset is missing. decodeStream returns null
     * for data it cannot decode.
     */
    private static Bitmap loadAsset(final Context context, final String assetName)
      throws IOException
    {
        AssetManager assetManager = context.getAssets();
        InputStream stream = assetManager.open(assetName);
        try
        {
            return BitmapFactory.decodeStream(stream);
        }
        finally
        {
            stream.close();
        }
    }
}
