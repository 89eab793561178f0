package uk.co.deanwild.materialshowcaseview;

/**
 * Told once when a {@link ShowcaseView} leaves the window, and whether a dismissal took it off.
 */
public interface IDetachedListener {

  void onShowcaseDetached(ShowcaseView showcaseView, boolean wasDismissed);
}
