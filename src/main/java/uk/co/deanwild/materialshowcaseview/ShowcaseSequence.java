/*
 * Shows a queue of showcase views one at a time in an activity, advancing each time the current
 * one is dismissed. When a sequence name is enabled, progress is stored under it: start drops as
 * many queued items as were already dismissed and does nothing once the sequence is marked
 * finished. A local broadcast with the skipped action sets a flag that makes the next advance
 * clear the queue and finish the sequence. The skip receiver is registered on construction and
 * unregistered whenever the sequence ends, is already complete, or starts empty.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.LinkedList;
import java.util.Queue;

public class ShowcaseSequence implements IDetachedListener {

  public static final String SKIPPED_ACTION = "skipped";
  Activity activity;
  Queue<ShowcaseView> queue;
  ShowcaseSequenceStorage sequenceStorage;
  private ShowcaseConfig config;
  private boolean sequenceEnabled = false;
  /**
   * Number of steps dismissed so far; loaded from storage in start and incremented per dismissal
   * only when storage exists.
   */
  private int sequenceCount = 0;
  private SequenceStepListener stepListener = null;
  private SequenceDismissListener dismissListener = null;
  private boolean skipped = false;
  /**
   * Only records the skip; the queue is cleared when showNext next runs, which happens after the
   * current step is dismissed.
   */
  private BroadcastReceiver skipReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      if (intent != null && SKIPPED_ACTION.equals(intent.getAction())) {
        skipped = true;

      }
    }
  };

  public ShowcaseSequence(Activity activity) {
    this.activity = activity;
    queue = new LinkedList<ShowcaseView>();
    registerSkipReceiver();
  }

  public ShowcaseSequence(Activity activity, String sequenceName) {
    this(activity);
    this.enableSequence(sequenceName);
    registerSkipReceiver();
  }

  private void registerSkipReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(SKIPPED_ACTION);
    LocalBroadcastManager.getInstance(activity).registerReceiver(skipReceiver, intentFilter);
  }

  private void unregisterSkipReceiver() {
    LocalBroadcastManager.getInstance(activity).unregisterReceiver(skipReceiver);
  }

  /**
   * sequenceStorage is set only by enableSequence, so both finishing paths check sequenceEnabled.
   */
  private void showNext() {

    if (skipped == true) {
      queue.clear();
      if (sequenceEnabled) {
        sequenceStorage.markSequenceFinished();
      }
      unregisterSkipReceiver();
      return;
    }

    // A finishing activity ends the sequence, and with storage enabled it is still marked finished
    // even if items remain.
    if (queue.size() > 0 && !activity.isFinishing()) {
      ShowcaseView showcaseView = queue.remove();
      // Registering this object is what lets a dismissal call back into onShowcaseDetached and
      // advance the queue.
      showcaseView.setDetachedListener(this);
      showcaseView.show(activity);
      if (stepListener != null) {
        // The number passed is the dismissed-step count, so on a fresh sequence the first step
        // shown reports 0.
        stepListener.onStepShown(showcaseView, sequenceCount);
      }
    } else {
      if (sequenceEnabled) {
        sequenceStorage.markSequenceFinished();
      }
      unregisterSkipReceiver();
    }

  }

  public ShowcaseSequence addShowcaseWithLayout(View v, int layoutID) {

    ShowcaseView sv = new ShowcaseView.ShowcaseViewBuilder(activity, layoutID)
      .setTarget(v)
      .build();

    // The config is applied only at add time, so setConfig must come before adding items it should
    // affect.
    if (config != null) {
      sv.setConfig(config);
    }

    queue.add(sv);
    return this;
  }

  public ShowcaseSequence addShowcaseWithText(View v, String showcaseText, String dismissText) {

    ShowcaseView sv = new ShowcaseView.ShowcaseViewBuilder(activity)
      .setTarget(v)
      .setDismissText(dismissText)
      .setContentText(showcaseText)
      .build();

    if (config != null) {
      sv.setConfig(config);
    }

    queue.add(sv);

    return this;
  }

  /**
   * The item is queued as given; the stored config is not applied to it.
   */
  public ShowcaseSequence addSequenceItem(ShowcaseView sequenceItem) {

    queue.add(sequenceItem);

    return this;
  }

  public boolean isSequenceCompleted() {
    // The stored status doubles as the dismissed-step count, so completion is a comparison against
    // the SEQUENCE_FINISHED marker.
    return (sequenceStorage.getSequenceStatus() == ShowcaseSequenceStorage.SEQUENCE_FINISHED);
  }

  public void setConfig(ShowcaseConfig config) {
    this.config = config;
  }

  public void setDismissListener(SequenceDismissListener listener) {
    this.dismissListener = listener;
  }

  public void setStepListener(SequenceStepListener listener) {
    this.stepListener = listener;
  }

  /**
   * Must be called before start for stored progress to be resumed or recorded.
   */
  public ShowcaseSequence enableSequence(String sequenceName) {
    sequenceEnabled = true;
    sequenceStorage = new ShowcaseSequenceStorage(activity, sequenceName);
    return this;
  }

  public void start() {

    if (sequenceEnabled) {

      // already done?
      if (isSequenceCompleted()) {
        unregisterSkipReceiver();
        return;
      }

      // not done, so get current sequence count
      sequenceCount = sequenceStorage.getSequenceStatus();
      if (sequenceCount > 0) {

        // been done before, empty out all showcases we've already seen
        for (int i = 0; i < sequenceCount; i++) {
          // poll returns null on an empty queue, so a count larger than the queue simply empties
          // it.
          queue.poll();
        }
      }
    }

    if (queue.size() > 0) {
      showNext();
    } else {
      unregisterSkipReceiver();
    }

  }

  @Override
  public void onShowcaseDetached(ShowcaseView showcaseView, boolean wasDismissed) {
    // Clearing the listener stops this view from triggering another advance if it detaches again.
    showcaseView.setDetachedListener(null); // don't care anymore

    // A detach without dismissal neither counts the step nor shows the next one, so the sequence
    // waits and the receiver stays registered.
    if (wasDismissed) {

      // item complete, update count
      if (sequenceStorage != null) {
        // The count is saved before advancing, so a restarted sequence resumes after this step.
        sequenceCount++;
        sequenceStorage.setSequenceStatus(sequenceCount);
      }

      // show next item
      showNext();

      // The dismiss listener fires after the next step is already shown, with the updated count.
      if (dismissListener != null) {
        dismissListener.onDismiss(showcaseView, sequenceCount);
      }
    }
  }

  public interface SequenceDismissListener {
    void onDismiss(ShowcaseView showcaseView, int sequenceNumber);
  }

  public interface SequenceStepListener {
    void onStepShown(ShowcaseView showcaseView, int sequenceNumber);
  }
}
