package uk.co.deanwild.materialshowcaseview;

/**
 * Settings a {@link ShowcaseSequence} gives the showcases it builds; the fade duration is the
 * length of each showcase's fade in and fade out.
 */
public class ShowcaseConfig {

  private long fadeDuration = ShowcaseView.DEFAULT_FADE_DURATION;

  public long getFadeDuration() {
    return fadeDuration;
  }

  public void setFadeDuration(long fadeDuration) {
    this.fadeDuration = fadeDuration;
  }
}
