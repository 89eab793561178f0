package uk.co.deanwild.materialshowcaseview;

/**
 * Notification of showcase show/dismiss events.
 */
public interface ShowcaseListener {

  /**
   * Called when a {@link ShowcaseView} is shown.
   *
   * @param showcaseView The shown {@link ShowcaseView}
   */
  public void onShow(ShowcaseView showcaseView);

  /**
   * Called when a {@link ShowcaseView} is dismissed.
   *
   * @param showcaseView The dismissed {@link ShowcaseView}
   */
  public void onDismiss(ShowcaseView showcaseView);
}
