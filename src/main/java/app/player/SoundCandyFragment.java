/*
 * Drives a chat panel for recording a short voice clip, picking a sound filter, previewing it and
 * sending it as an audio message. Pressing the record button starts a RecordTask on the shared
 * SoundCandyRecordController and shows an overlay with a countdown, progress wheel and pulsing
 * circle. Dragging off the button arms cancellation, and releasing either discards the clip or
 * switches the controls to review mode. In review mode, filter taps go to the shared AudioPlayer,
 * and this fragment, as its PlaybackListener, receives onElapsed with the processing time and
 * onFinished when playback ends. stateLock and processingLock coordinate those callbacks with
 * taps, and closeSoundCandySession detaches the fragment from both shared objects.
 */
package app.player;

import android.animation.ArgbEvaluator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;

import app.asset.AssetRequest;
import app.asset.FileAssetRequest;
import app.chat.model.ResourceInfo;
import app.database.SoundCandyDao;
import app.image.ImageLoader;
import app.profile.Jid;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.AudioMessageTask;
import com.solrivia.comm.xmpp.managers.SoundCandyManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.fragment.conversation.ConversationFragment;
import com.solrivia.ui.fragment.conversation.SoundCandyRecordController;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.MessageActions;
import com.solrivia.ui.util.ThemeHelper;
import com.solrivia.ui.util.ToastHelper;
import com.solrivia.ui.view.JLabel;
import com.solrivia.ui.view.ProgressWheel;

import drawable.RoundBackgroundDrawable;

import dialogs.DialogHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.android.xmpp.R;

import storage.JobExecutor;

public final class SoundCandyFragment extends AbstractBaseFragment
  implements View.OnClickListener, PlaybackListener {
  
  /**
   * Host conversation whose view holds the recorder_container overlay and the bottomlayout bar;
   * the recording overlay is neither built nor hidden while this is null.
   */
  public ConversationFragment conversationFragment;
  public View recordView;
  private ImageView sendButton, cancelButton, recordButton;

  private ProgressDialog progressDialog;

  /**
   * Cleared when a press starts a recording and set again on ACTION_UP, so the stream of
   * ACTION_MOVE events in one press cannot start a second recording.
   */
  public boolean touchAllowed = true;
  /**
   * Filter icon currently chosen; its tag holds the ResourceInfo whose name, plus a __rec or
   * __play suffix, is handed to the recorder and the player.
   */
  private ImageView selectedFilterView = null;

  public AudioPlayer player = null;
  public SoundCandyRecordController recorder = null;

  private boolean playbackPaused = true;
  /**
   * Set by onFinished when playback of the processed clip has ended, so the next tap on the
   * selected filter restarts it with playFile instead of toggling pause.
   */
  boolean stopPending = false;
  
  /**
   * Guards processed, processingTime, dismissPending and progressDialog across onElapsed,
   * dismissProgress and sendRecording.
   */
  public final Object stateLock = new Object();
  public long processingTime = 0;
  /**
   * True once onElapsed has reported the current filter pass; playSelectedCandy clears it when a
   * new pass starts, and sendRecording sends at once only while it is true.
   */
  public volatile boolean processed = false;
  /**
   * Set when send is tapped before processing finished; dismissProgress then sends once onElapsed
   * arrives, and the dialog's cancel button clears it.
   */
  private volatile boolean dismissPending = false;
  /**
   * Volatile because the countdown thread started in onTouch reads it to decide when to stop
   * looping.
   */
  volatile boolean recording = false;
  private ShapeDrawable backgroundShape;
  private ShapeDrawable doubleShape;
  private View backgroundView;
  private View doubleBackground;
  /**
   * True while the current press lies outside the record button's bounds; it decides whether
   * release discards the clip.
   */
  private boolean cancelled = false;
  ObjectAnimator pulseAnimator;

  /**
   * Start of the current press, used for the 60 second limit, the countdown and the 400 ms minimum
   * clip length.
   */
  long recordStartMillis = 0;
  TextView timeRemainingText;
  ProgressWheel progressWheel;
  TextView helpText;

  /**
   * True while no finished recording awaits review: record touches are accepted and filter taps
   * only select. restoreIdleState clears it and trackScreen sets it again.
   */
  private boolean idle = true;
  /**
   * Read under processingLock; while false, filter taps during review show a spinner instead of
   * playing.
   */
  public boolean readyToPlay = false;
  public final Object processingLock = new Object();
  public View currentFilterView = null;
  /**
   * Maps each filter image to the spinner in the same cell, so showFilterProgress and
   * ResetFilterProgressRunnable can reach the spinner from the clicked view.
   */
  final Map<View, ProgressBar> filterProgressBars = new HashMap<>();
  
  /**
   * Handles the hold-to-record gesture on the record button: the first qualifying DOWN or MOVE
   * builds the overlay and starts recording, every DOWN or MOVE updates the cancel state, and UP
   * finishes or discards the clip.
   */
  final class RecordTouchListener implements View.OnTouchListener {
    
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
      if (!idle) {
        //disallow interacting with recorder in case we are processing a previous recording
        return false;
      }
      switch (motionEvent.getAction()) {
      
        // DOWN and MOVE share this branch, so a press that becomes eligible only while moving
        // still starts recording, and every move re-evaluates the cancel boundary.
        case MotionEvent.ACTION_DOWN: // intentional fall-through
        case MotionEvent.ACTION_MOVE: {
          // Starts only when no recording is running, the recorder reports ready and this press
          // has not already started one.
          if (!recording && recorder.isReady() && touchAllowed) {
            touchAllowed = false;

            MessageActions.stopSpeaking();
          
            recordStartMillis = System.currentTimeMillis();
           
            final ChatActivity activity = (ChatActivity) getActivity();

            if (activity != null && conversationFragment != null) {
              final ViewGroup fragmentView = (ViewGroup) conversationFragment.getView();
              if (fragmentView != null) {
                final RelativeLayout recordContainer = (RelativeLayout) fragmentView.findViewById(R.id.recorder_container);
                if (recordContainer != null) {
                  // Clears the previous overlay so each recording gets a freshly inflated one.
                  recordContainer.removeAllViews();
            
                  setScreenOn(true);
                  setBottomLayoutVisible(false);
                 
                  // With attachToRoot true, inflate returns recordContainer itself, so recordView
                  // is the container and the lookups below search its newly added children.
                  recordView = LayoutInflater.from(activity).inflate(R.layout.soundcandy_record, recordContainer, true);
                  helpText = (TextView) recordView.findViewById(R.id.record_help);
                  
                  doubleBackground = recordView.findViewById(R.id.soundcandy_record_double);
                  doubleBackground.setBackgroundDrawable(new RoundBackgroundDrawable());
                  backgroundView = recordView.findViewById(R.id.progress_background);
                  backgroundView.setBackgroundDrawable(new RoundBackgroundDrawable());
                  timeRemainingText = (TextView) recordView.findViewById(R.id.time_remaining);
                  recordContainer.setVisibility(View.VISIBLE);

                  // Set before the countdown thread starts below, because that thread loops only
                  // while this is true.
                  recording = true;
                
                  progressWheel = (ProgressWheel) recordView.findViewById(R.id.progress);
                  progressWheel.setBarColorWhileRunning(ThemeHelper.getThemeColor());
                  progressWheel.setVisibility(View.VISIBLE);
                  progressWheel.startSpinning();
                  progressWheel.setProgress(0);
                  // The overlay consumes every touch so taps on it do not reach the conversation
                  // views underneath.
                  recordView.setOnTouchListener(new View.OnTouchListener() {
                    
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                      return true;
                    }
                  });

                  conversationFragment.detachScrollListener();

                  // Replaces the round drawables just set with theme-colored ovals whose paints
                  // animateColors can recolor, sized from the views' current width and height.
                  backgroundShape = new ShapeDrawable();
                  final Shape shape = new OvalShape();
                  shape.resize(backgroundView.getWidth(), backgroundView.getHeight());
                  backgroundShape.setShape(shape);
                  backgroundShape.getPaint().setColor(ThemeHelper.getThemeColor());
                  backgroundView.setBackgroundDrawable(backgroundShape);

                  doubleShape = new ShapeDrawable();
                  final Shape doubleShapeOval = new OvalShape();
                  doubleShapeOval.resize(doubleBackground.getWidth(), doubleBackground.getHeight());
                  doubleShape.setShape(doubleShapeOval);
                  doubleShape.getPaint().setColor(ThemeHelper.getThemeColor());
                  doubleBackground.setBackgroundDrawable(doubleShape);
                  // Fades the overlay background from transparent to near_black over 300 ms.
                  animateBackground(getResources().getColor(android.R.color.transparent), getResources().getColor(
                    R.color.near_black));

                  recordContainer.requestLayout();
                  Analytics.trackScreen(getActivity(), "record");
                } 
              }   
            }
         
            // wait for any previous recording task
            if (recorder.task != null) {
              try {
                // get() blocks this touch callback until the earlier RecordTask has finished; its
                // failure or an interrupt is swallowed so the new task still starts.
                recorder.task.get();
              } catch (ExecutionException e) {
                e.toString();
              } catch (InterruptedException e) {
                e.toString();
              }
            }
            
            // start a new recording task
            recorder.task = recorder.new RecordTask();
            // The new task runs on the recorder's own executor, not on this main-thread handler.
            recorder.executor.execute(recorder.task);
           
            // Countdown thread: posts one UI update to the main thread every 100 ms until
            // recording turns false, which happens in hideRecorder.
            new Thread() {
              @Override
              public void run() {
                while (recording) {
                  AppUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                      // Rechecked on the main thread because the recording may have ended between
                      // posting and running.
                      if (recording) {
                        long millis = System.currentTimeMillis() - recordStartMillis;

                        // recording reached the 60 second limit
                        if (millis >= 60000) {
                          // At 60 seconds the clip is kept exactly as on a normal release: candies
                          // refreshed, review mode entered, overlay hidden, wheel shown full.
                          recorder.refreshCandies();
                          restoreIdleState();
                          hideRecorder();
                          progressWheel.setProgress(360);

                        } else {
                          // Rounds up the remaining seconds: at 0 ms this gives 60, at 999 ms
                          // still 60, at 1000 ms 59, at 59999 ms 1.
                          int secondsLeft = (int) ((60999 - millis) / 1000);
                          timeRemainingText.setText(AppUtils.formatInt(secondsLeft));
                          // Maps 60 seconds onto 360 degrees: 30000 ms gives 180.
                          progressWheel.setProgress((int) (360 * millis / 60000));
                          // the pulse speeds up during the second half, but never below 300 ms
                          int updatedDuration = 1000;
                          if (millis >= 30000) {
                            // Shortens the pulse linearly by 800 ms over the second half: at 45000
                            // ms it is 1000 - 400 = 600, and near 60000 ms it reaches about 200
                            // before the clamp.
                            updatedDuration = 1000 - (int) ((millis - 30000) * 800 / 30000);
                          }
                          pulseAnimator.setDuration(updatedDuration >= 300 ? updatedDuration : 300);

                        }
                      }
                    }
                  });
                 
                  try {
                    // Roughly ten updates per second; an interrupt just starts the next round
                    // early.
                    Thread.sleep(100);
                  } catch (InterruptedException e) {
                  }
                }
              }
            }.start();
            // Pulse that scales the background circle 0.9 to 1 to 0.95 to 0.9 and repeats until
            // hideRecorder cancels it; the countdown shortens its duration.
            pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(backgroundView,
              PropertyValuesHolder.ofFloat("scaleX", 0.9f, 1f, .95f, .9f),
              PropertyValuesHolder.ofFloat("scaleY", 0.9f, 1f, .95f, .9f));

            pulseAnimator.setInterpolator(new DecelerateInterpolator());
            pulseAnimator.setDuration(1000);
            pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ObjectAnimator.RESTART);
            try {
              pulseAnimator.start();
            } catch (NullPointerException e) {
            }
            Analytics.logEvent2("picking media", "message type", "audio");
          }
          // Compares the old and new cancel state so colors and help text change only when the
          // finger crosses the button edge, not on every move.
          final boolean pastCancel = cancelled;
          // Coordinates are relative to the button: with width 100, x = -5 or x = 100 counts as
          // outside, x = 99 as inside.
          cancelled = motionEvent.getX() < 0 || motionEvent.getY() < 0 || motionEvent.getX() >= view.getWidth()
            || motionEvent.getY() >= view.getHeight();
          if (pastCancel != cancelled) {
            // you just crossed the boundary to being in or out of the
            // record button
            if (cancelled) {
           
              // Leaving the button: overlay fades near_black to coral, ovals and wheel fade from
              // theme color to near_black, and the label switches 150 ms later, halfway through
              // the 300 ms fade.
              animateBackground(getResources().getColor(R.color.near_black), getResources().getColor(R.color.coral));
              animateColors(ThemeHelper.getThemeColor(), getResources().getColor(R.color.near_black),
                ThemeHelper.getThemeColor(), getResources().getColor(R.color.near_black));

              AppUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (helpText != null) {
                    helpText.setAllCaps(true);
                    helpText.setText(R.string.about_to_cancel);
                  }
                }
              }, 150);
             

            } else {
             
              // Returning to the button runs the same fades in reverse and restores the
              // drag-to-cancel label.
              animateBackground(getResources().getColor(R.color.coral), getResources().getColor(R.color.near_black));
              animateColors(getResources().getColor(R.color.near_black), ThemeHelper.getThemeColor(),
                getResources().getColor(R.color.near_black), ThemeHelper.getThemeColor());

              AppUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (helpText != null) {
                    helpText.setAllCaps(false);
                    helpText.setText(R.string.drag_here_to_cancel);
                  }
                }
              }, 150);
             
            }
          }
          return true;
        } 
          
        // Release always re-allows starting a recording, whether or not this press started one.
        case MotionEvent.ACTION_UP: {
          touchAllowed = true;
          if (recording) {
            long millis = System.currentTimeMillis() - recordStartMillis;
            // stop recording and reset UI
          
            if (cancelled || millis < 400) {
              // A cancelled or too short press (under 400 ms) discards the clip, showing a toast
              // that says which case applied.
              if (cancelled) {
                ToastHelper.showToast(App.context, R.string.sound_candy_cancelled, Toast.LENGTH_SHORT).show();
              } else {
                ToastHelper.showToast(App.context, R.string.sound_candy_help_toast, Toast.LENGTH_SHORT).show();
              }
              // Returns the panel to its initial record state, so nothing is kept for review.
              trackScreen();
            } else {
             
              // A valid clip is kept: candies are refreshed and the controls switch to review with
              // send and cancel buttons.
              recorder.refreshCandies();
              restoreIdleState();
            }
            // Runs in both cases; it also clears recording, which ends the countdown thread.
            hideRecorder();
          } else {
            // Release of a press that never started a recording only refreshes the candy effects.
            recorder.refreshCandyEffects();
          }
          return true;
        }
        default:
          break;
      }
      // Any other action, including ACTION_CANCEL, is consumed without changing the recording
      // state.
      return true;
    }
  }

  public final void onActivityReady(ChatActivity activity) {
  }

  /**
   * Switches the controls from recording to reviewing the finished recording.
   */
  final void restoreIdleState() {
    // Clearing idle makes onTouch reject new recordings and routes filter taps to the playback and
    // processing paths; the view changes are posted to the main thread.
    idle = false;
   
    this.playbackPaused = true;
    AppUtils.postToMainThread(new Runnable() {
      @Override
      public void run() {
        stopPending = false;

        showPlayIcon();
        recordButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
      }
    });
  }

  /** Set by ConversationFragment once closeSoundCandySession has run for this panel. */
  public boolean sessionClosed = false;

  /**
   * Ends this panel's session with the shared recorder and player: a recording in progress is
   * stopped and its task awaited, playback stops, and both let go of this fragment.
   */
  public final void closeSoundCandySession() {
    // Stops an active recording the same way a valid release or the 60 second limit does, without
    // entering review mode.
    if (recording) {
      recorder.refreshCandies();
      hideRecorder();
    }
    // Blocks until the running RecordTask completes, so the recorder is not released from this
    // panel mid-task; failures and interrupts are swallowed.
    if (recorder.task != null) {
      try {
        recorder.task.get();
      } catch (ExecutionException e) {
        e.toString();
      } catch (InterruptedException e) {
        e.toString();
      }
    }
    player.stopIfPlaying();
    // Ownership is cleared only while it still points at this fragment, so a newer panel that has
    // registered itself keeps its registration.
    if (recorder.session == this) {
      recorder.session = null;
    }
    if (player.listener == this) {
      player.listener = null;
    }
  }

  /**
   * Resets the panel to its initial record state: all flags back to defaults, the player paused,
   * stopped and reset, record button shown, send and cancel hidden, and the selected filter's
   * normal icon restored.
   */
  public final void trackScreen() {
    idle = true;
    readyToPlay = false;
    processed = false;
    recording = false;
    playbackPaused = true;
    clickEnabled = true;

    recorder.refreshCandyEffects();

    // pause, stopIfPlaying and reset run in this order on every reset, whether or not anything was
    // playing.
    player.pause();
    player.stopIfPlaying();
    player.reset();
    
    AppUtils.postToMainThread(new Runnable() {
      @Override
      public void run() {
        recordButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        // Restores the round background and reloads the ICON image, which review mode replaced
        // with play, pause or nothing.
        updateSelectedFilter(false);
      }
    });
  }

  /**
   * Sets the keep-screen-on state both as a window flag and on the content view, so the screen
   * stays awake while recording and may sleep again after.
   */
  private void setScreenOn(final boolean on) {
    final ChatActivity activity = (ChatActivity) getActivity();

    if (activity != null) {
      final Window window = activity.getWindow();

      if (on) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    
      final View view = getView();
      if (view != null) {
        final View content = activity.findViewById(android.R.id.content);
        if (content != null) {
          content.setKeepScreenOn(on);
        }
      }
    }
  }

  /**
   * Animates recordView's background color; before the first recording recordView is null and this
   * does nothing.
   */
  private void animateBackground(int fromColor, int toColor) {
    if (recordView != null) {
      final View background = recordView;
      final ValueAnimator animator = createColorAnimator(fromColor, toColor);
   
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
          background.setBackgroundColor((Integer) animator.getAnimatedValue());
        }
      });
      animator.start();
    }
  }

  /**
   * Runs two 300 ms fades at once: the first recolors both oval paints and redraws their views,
   * the second recolors the progress wheel's bar.
   */
  private void animateColors(int fromColor, int toColor, int fromColor2, int toColor2) {
    final ValueAnimator colorAnimation = createColorAnimator(fromColor, toColor);
    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
       
        // Each target is checked because these fields stay null until the first recording overlay
        // has been built.
        if (backgroundShape != null) {
          backgroundShape.getPaint().setColor((int) animator.getAnimatedValue());
        }
        if (backgroundView != null) {
          backgroundView.invalidate();
        }
        if (doubleShape != null) {
          doubleShape.getPaint().setColor((int) animator.getAnimatedValue());
        }
        if (doubleBackground != null) {
          doubleBackground.invalidate();
        }
      }
    });

    final ValueAnimator colorAnimation2 = createColorAnimator(fromColor2, toColor2);

    colorAnimation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        if (progressWheel != null) {
          progressWheel.setBarColorWhileRunning((int) animator.getAnimatedValue());
        }
      }
    });

    colorAnimation.start();
    colorAnimation2.start();
  }

  /**
   * Shared by both animation helpers: interpolates ARGB colors over 300 ms, which the 150 ms label
   * delay in onTouch is timed against.
   */
  private static ValueAnimator createColorAnimator(int fromColor, int toColor) {
    final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
    colorAnimation.setDuration(300);

    return colorAnimation;
  }

  /**
   * Shows or hides the conversation's bottom bar; the overlay hides it while recording and
   * hideRecorder brings it back.
   */
  private void setBottomLayoutVisible(boolean visible) {
    final View convoFragView = conversationFragment.getView();
    if (convoFragView != null) {
      final View bottomLayout = convoFragView.findViewById(R.id.bottomlayout);
      if (bottomLayout != null) {
        bottomLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
      }
    }
  }

  /**
   * Closes the recording overlay: cancels the pulse, lets the screen sleep, restores the bottom
   * bar and hides the container. Clearing recording and cancelled, which also ends the countdown
   * thread, happens only when the activity and conversation view exist.
   */
  public final void hideRecorder() {
    if (pulseAnimator != null) {
      pulseAnimator.cancel();
    }
    final ChatActivity activity = (ChatActivity) getActivity();
    if (activity != null && conversationFragment != null) {
      final View view = conversationFragment.getView();
      if (view != null) {
        setScreenOn(false);
        setBottomLayoutVisible(true);
        final RelativeLayout recordContainer = (RelativeLayout) view.findViewById(R.id.recorder_container);
        recordContainer.setVisibility(View.GONE);
        recording = false;
        cancelled = false;

        conversationFragment.detachScrollListener();
        Analytics.trackScreen(getActivity(), "sound candies");
      }
    }
  }

  /**
   * pick a choice, record, pick the filter, send
   */
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Registers this fragment as the current session of the shared recorder and as the shared
    // player's listener; closeSoundCandySession undoes both.
    player = AudioPlayer.getInstance();
    recorder = SoundCandyRecordController.getInstance();
    
    recorder.session = this;
    
    player.listener = this;

    final RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.soundcandy_small_picker_start, container,
      false);
    
    recordButton = (ImageView) view.findViewById(R.id.soundcandy_record);
    sendButton = (ImageView) view.findViewById(R.id.soundcandy_send);
    cancelButton = (ImageView) view.findViewById(R.id.soundcandy_cancel);
    sendButton.setVisibility(View.GONE);
    cancelButton.setVisibility(View.GONE);
    
    sendButton.setBackgroundDrawable(new RoundBackgroundDrawable(getResources().getColor(R.color.grass)));
    cancelButton.setBackgroundDrawable(new RoundBackgroundDrawable(getResources().getColor(R.color.coral)));
    sendButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    recordButton.setOnTouchListener(new RecordTouchListener());
    recordButton.setBackgroundDrawable(new RoundBackgroundDrawable());

    // load the list and populate

    final List<ResourceInfo> primaryCandies = SoundCandyDao.getPrimaryCandies();
    // Keeps only candies whose resource is already cached, so every filter shown can be used
    // without downloading.
    AppUtils.filter(primaryCandies, new AppUtils.Filter() {
      @Override
      public boolean accept(Object object) {
        final ResourceInfo candyEffectRecord = (ResourceInfo) object;
        final AssetRequest openResource = candyEffectRecord.openResource();
        return openResource.isCached();
      }
    });
    
   
    // Moves the candy named vanilla to the front so it becomes the default selection; the break
    // ends the loop right after the list is changed under it.
    for (final ResourceInfo candyInList : primaryCandies) {
      if (candyInList.name.equals("vanilla")) {
        primaryCandies.remove(candyInList);
        primaryCandies.add(0, candyInList);
        break;
      }
    }

    new StringBuilder("Populating rotary view with this many creatable candies: ").append(primaryCandies.size());
    int i, viewCount;
    viewCount = primaryCandies.size();

    final LinearLayout filters = (LinearLayout) view.findViewById(R.id.filters);

    // Builds one filter cell per remaining candy and adds it to the horizontal filters row in list
    // order.
    for (i = 0; i < viewCount; i++) {
      RelativeLayout imageFilter = (RelativeLayout) LayoutInflater.from((ChatActivity) getActivity()).inflate(
        R.layout.soundcandy_filter, null);

      View filterImage = imageFilter.findViewById(R.id.sound_candy_filter_image);

      ProgressBar progressBar = (ProgressBar) imageFilter.findViewById(R.id.sound_candy_filter_progress_bar);

      filterProgressBars.put(filterImage, progressBar);
      JLabel description = (JLabel) imageFilter.findViewById(R.id.sound_candy_filter_text);

      final ResourceInfo candyEffectRecord = primaryCandies.get(i);
      final AssetRequest resource = candyEffectRecord.openResource();

      new StringBuilder("filtername=").append(candyEffectRecord.name).append(", base name=")
        .append(SoundCandyManager.baseName(candyEffectRecord.name)).append(", candy rec=").append(candyEffectRecord);
    
      String soundCandyName = null;
      try {
        // Uses the DISPLAY file in the candy's archive as its label; when that file is missing,
        // the layout's own label text stays.
        soundCandyName = candyEffectRecord.readFileFromZip("DISPLAY");
      } catch (ResourceInfo.MissingFileException e) {
    
      }
      if (description != null && AppUtils.isNotEmpty(soundCandyName)) {
        description.setText(soundCandyName);
      }

      // Loads the candy's ICON image into the filter view asynchronously.
      JobExecutor.submit(resource, ImageLoader.bindViewWithSequence((ImageView) filterImage, "ICON"));

      // The tag is how every later click, selection and send finds the ResourceInfo behind a
      // filter view.
      filterImage.setTag(candyEffectRecord);

      ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        (int) getResources().getDimension(R.dimen.soundcandy_filter_width),
        (int) getResources().getDimension(R.dimen.soundcandy_filter_height));

      filterImage.setOnClickListener(this);
      filters.addView(imageFilter, layoutParams);
    
      // Selects the first candy on creation; the panel is idle then, so it only gets the
      // theme-colored highlight and becomes the recorder's filter.
      if (i == 0) {
        selectCandy(filterImage);
      }

    }
    // After the first layout pass and a 150 ms pause, scrolls the filter row 100 pixels right and
    // back, 500 ms each way, to hint that it scrolls.
    final HorizontalScrollView filtersScroll = (HorizontalScrollView) view.findViewById(R.id.filters_horizontal_scroll);
    filtersScroll.post(new Runnable() { 
      @Override
      public void run() {
        (new Thread(new Runnable() {
          
          @Override
          public void run() {
            try {
              Thread.sleep(150);
            } catch (InterruptedException e) {
              return;
            }

            filtersScroll.post(new Runnable() {
              
              @Override
              public void run() {
                final ObjectAnimator oa1 = ObjectAnimator.ofInt(filtersScroll, "scrollX", 100); 
                oa1.setDuration(500); 
                oa1.setInterpolator(new AccelerateDecelerateInterpolator());
                final ObjectAnimator oa2 = ObjectAnimator.ofInt(filtersScroll, "scrollX", 0); 
                oa2.setInterpolator(new AccelerateDecelerateInterpolator());
                oa2.setDuration(500);
                AnimatorSet animationSet = new AnimatorSet();
              
                animationSet.playSequentially(oa1, oa2);
                animationSet.start();
              }
            });
          }
        })).start();
      }
    });
    return view;
  }
  
  @Override
  public final void onError(final Exception error) {
    // An IOException gets its own error message and any other exception the generic one.
    int id;
    if (error instanceof IOException) {
      id = R.string.sound_candy_oom_error;
    } else {
      id = R.string.sound_candy_generic_error;
    }
    DialogHelper.showMessageDialog(App.context.getResources().getString(id), getFragmentManager());
  
  }

  @Override
  public final void onElapsed(long time) {
    // Records the time, logs the processed pass, marks it processed and dismisses any dialog, all
    // under stateLock so sendRecording sees either the old or the new state.
    synchronized (stateLock) {
      processingTime = time;
      reportProcessed(false);
      processed = true;

      dismissProgress();
      // sendPending is set when a filter is picked during review; the newly processed filter then
      // starts playing automatically.
      if (sendPending) {
        sendPending = false;
        playSelectedCandy();
      }
    }
    
    // Re-enables taps that onClick left disabled while processing was pending.
    clickEnabled = true;
  }

  /** find the currently selected candy and report the processing time for this filter */
  public final void reportProcessed(boolean record) {
    // The suffix tells recording passes from playback passes in the logged filter name; onElapsed
    // always reports a playback pass.
    if (selectedFilterView != null) {
      final ResourceInfo candyRecord = (ResourceInfo) selectedFilterView.getTag();
      Analytics.logEvent2("processed sound candy", "filter", candyRecord.name + (record ? "__rec" : "__play"), "version", candyRecord.version, "processing time", ""
        + Analytics.formatSeconds(processingTime), "device model", Build.MODEL, "sample rate", "22050");
    }
  }

  public final void dismissProgress() {
    // Takes stateLock, which onElapsed already holds, and not this fragment: sendRecording holds
    // this fragment while it waits for stateLock.
    synchronized (stateLock) {
      // Clears the field before dismissing, so a second call within the same lock finds no dialog.
      if (progressDialog != null) {
        final ProgressDialog pd = progressDialog;
        progressDialog = null; 
        pd.dismiss();
      }
      // A send that waited for processing is completed here, once onElapsed has run.
      if (dismissPending) {
        dismissPending = false;
        createAndSendMessage();
      }
    }
  }

  final void showPauseIcon() {
    if (selectedFilterView != null) {
      selectedFilterView.setBackgroundDrawable(new RoundBackgroundDrawable());
      selectedFilterView.setImageResource(R.drawable.ptt_pause_icon_white);
    }
  }

  private void showPlayIcon() {
    if (selectedFilterView != null) {
      selectedFilterView.setBackgroundDrawable(new RoundBackgroundDrawable());
      selectedFilterView.setImageResource(R.drawable.ptt_play_icon_white);
    }
  }

  
  
  @Override
  public final void onFinished() {
    // Ignored while idle; during review it shows the play icon and flags that the next tap must
    // restart playback from the file.
    if (!idle) {
      showPlayIcon();
      stopPending = true;
      playbackPaused = true;
    }
  }

  /**
   * With select true the filter gets the white round icon background, otherwise the plain round
   * one; the ICON image is reloaded either way.
   */
  private void updateSelectedFilter(boolean select) {
    if (selectedFilterView != null) {
      selectedFilterView.setBackgroundDrawable(select ? getResources().getDrawable(
        R.drawable.round_white_icon) : new RoundBackgroundDrawable());
      JobExecutor.submit(((ResourceInfo) selectedFilterView.getTag()).openResource(),
        ImageLoader.bindViewWithSequence(selectedFilterView, "ICON"));
    }
  }

  /**
   * Shows the spinner for the given filter and blanks the selected icon;
   * ResetFilterProgressRunnable later hides that spinner and shows the pause icon.
   */
  private void showFilterProgress(View v) {
    currentFilterView = v;
    filterProgressBars.get(currentFilterView).setVisibility(View.VISIBLE);

    if (selectedFilterView != null) {
      selectedFilterView.setBackgroundDrawable(new RoundBackgroundDrawable());
      selectedFilterView.setImageDrawable(null);
    }
  }

  /**
   * Starts a new playback pass with the selected filter: clears the stopped, processed and
   * pending-send state, hands the player the __play filter, then plays or shows the spinner.
   */
  public final void playSelectedCandy() {
    if (selectedFilterView != null) {
    
      stopPending = false;
      processed = false;
      dismissPending = false;
      ResourceInfo record = (ResourceInfo) selectedFilterView.getTag();
      player.setFilter(record.name + "__play");
      this.playbackPaused = false;
      // processingLock keeps readyToPlay from changing between this check and the branch taken.
      // Without processed audio, only the spinner is shown.
      synchronized (processingLock) {
        if (readyToPlay) {
          player.play();
          player.resume();
          AppUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
              showPauseIcon();
            }
          });
        } else {
          AppUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
              showFilterProgress(selectedFilterView);
            }
          });
        }
      }
    }
  }

  /**
   * Makes the tapped filter current: pauses playback, highlights it, records its use and passes
   * its __rec name to the recorder.
   */
  private void selectCandy(View view) {
    
    player.pause();
    updateSelectedFilter(true);
    ResourceInfo record = (ResourceInfo) view.getTag();
    SoundCandyDao.touch(record);
    recorder.saveFilter(record.name + "__rec");

    selectedFilterView = (ImageView) view;
    if (idle) {
      selectedFilterView.setBackgroundDrawable(new RoundBackgroundDrawable(ThemeHelper.getThemeColor()));
      clickEnabled = true;
    } else {
      // During review a new filter needs processing: sendPending asks onElapsed to play it when
      // done, and the processing dialog appears only when no processed audio is ready yet.
      synchronized (processingLock) {
        sendPending = true;
        
        if (readyToPlay) {
          player.releaseFilter();
        } else {
          showProcessingDialog();
        }
      }
    }
  }

  /**
   * Gate against overlapping taps: onClick clears it on entry, and each path sets it again when
   * done or leaves that to onElapsed or trackScreen.
   */
  public boolean clickEnabled = true;

  /**
   * Non-cancelable progress dialog whose only button abandons the clip: it drops the pending send
   * and resets the panel through trackScreen.
   */
  private void showProcessingDialog() {
    progressDialog = DialogUtils.createProgressDialog((Context) getActivity());
    progressDialog.setMessage(getResources().getString(R.string.sound_candy_still_processing));
    progressDialog.setCancelable(false);
    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.sound_candy_cancel_processing),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int item) {
            dismissPending = false;
            dialog.dismiss();
            trackScreen();
          }
        });
    progressDialog.show();
  }

  /**
   * Sends at once when processing is done; otherwise pauses playback, shows the processing dialog
   * and leaves dismissPending set so dismissProgress sends later.
   */
  private synchronized void sendRecording() {
    synchronized (stateLock) {
      dismissPending = true;
      if (processed) {
        dismissPending = false;
        createAndSendMessage();
      } else {
        player.pause();
        showProcessingDialog();
      }
    }
  }

  public boolean sendPending = false;

  /**
   * Sends the player's mp3 file to the jid argument, named after the selected filter's __play name
   * or vanilla when none is selected, then resets the panel.
   */
  private void createAndSendMessage() {
    player.reset();
    final String buddyJid = getArguments().getString("jid");
    String path = player.mp3File.getAbsolutePath();
    String candyName = "vanilla";
    if (selectedFilterView != null) {
      ResourceInfo record = (ResourceInfo) selectedFilterView.getTag();
      if (record != null) {
        candyName = record.name + "__play";
      }
    }
    Jid jid = new Jid(buddyJid);
    if (path != null) {
      new StringBuilder("createAndSendAudioMessage, file existence check. exists=").append(new File(path).exists());
      // A random UUID names the file asset, so each send gets a separate asset entry.
      FileAssetRequest asset = new FileAssetRequest(UUID.randomUUID().toString(), path);

      JobExecutor.submit(asset, ImageLoader.fromRunnable(new AudioMessageTask(path, jid, asset, candyName)));
    }
    // Resets the panel right after queuing, without waiting for the send to finish.
    trackScreen();
  }

  @Override
  public final synchronized void onClick(final View o) {
    if (clickEnabled) {
      clickEnabled = false;
      if (o.getId() == R.id.soundcandy_send) {
        //send message
        sendRecording();
      } else if (o.getId() == R.id.soundcandy_cancel) {
        //cancel, go back to regular soundcandy screen
        trackScreen();
      } else if (o == selectedFilterView) {
        //toggle playback of the selected filter
        if (idle) {
          clickEnabled = true;
        } else {
          synchronized (processingLock) {

            // While processing is unfinished, the spinner is shown and taps stay disabled until
            // onElapsed re-enables them.
            if (!readyToPlay) {
              //show processing spinner
              showFilterProgress(selectedFilterView);
              return;
            } 
          }
          // After playback finished, the clip is replayed from its file instead of resuming.
          if (stopPending) {
            stopPending = false;
            player.playFile();
            showPauseIcon();
            playbackPaused = false;
          } else {

            // Flips between paused and playing; the icon shows the action the next tap will take.
            playbackPaused = playbackPaused ? false : true;

            if (playbackPaused) {
              player.pause();
              showPlayIcon();
            } else {
              player.resume();
              showPauseIcon();
            }
          }
          clickEnabled = true;
        }
      } else {
        selectCandy(o);
      }
    }
  }

}
