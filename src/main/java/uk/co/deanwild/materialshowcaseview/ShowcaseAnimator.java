/*
 * Contract for animating a showcase view in and out over a given duration and positioning it
 * against the display size, with callbacks when entry starts and exit ends.
 */
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Point;
import android.view.View;

public interface ShowcaseAnimator {

    void animateIn(View targetView, long durationInMillis, AnimationStartListener listener);

    void animateOut(View targetView, long durationInMillis, AnimationEndListener listener);

    void positionShowcase(ShowcaseView showcaseView, Point displaySize);

    public interface AnimationStartListener {
        void onAnimationStart();
    }

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

}
