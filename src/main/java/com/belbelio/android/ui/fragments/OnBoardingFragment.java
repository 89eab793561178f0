/*
 * Inflates one onboarding page from a layout resource id passed in the arguments, then animates
 * whichever of two known image views that layout contains. newInstance stores the id under
 * LAYOUT_ID and onCreateView reads it back, so the fragment must be created through newInstance.
 * If the layout has on_board_img1, that image slides down into place and then pulses. Otherwise
 * on_board_img, if present, starts pulsing at once. A layout with neither image is shown without
 * animation.
 */
package com.belbelio.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.wantok.vtl.R;

public class OnBoardingFragment extends Fragment{
    static final String LAYOUT_ID="layoutid";
    public static OnBoardingFragment newInstance(int layoutId){
        OnBoardingFragment onBoardingFragment=new OnBoardingFragment();
        Bundle bundle=new Bundle();
        bundle.putInt(LAYOUT_ID,layoutId);
        onBoardingFragment.setArguments(bundle);
        return onBoardingFragment;

    }

    /**
     * Pulses the view's opacity between full and 70 percent forever. With REVERSE and an INFINITE
     * repeat count, each 800 ms fade runs back the other way, so one full cycle lasts 1600 ms.
     */
    private void startAlphaAnimation (View view) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.7f);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(800);
        animation.setStartTime(Animation.START_ON_FIRST_FRAME);
        view.startAnimation(animation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reads the layout id stored by newInstance. attachToRoot is false because the fragment
        // manager adds the returned view to container itself.
        ViewGroup root=(ViewGroup)inflater.inflate(getArguments().getInt(LAYOUT_ID,-1),container,false);
        final ImageView img1 = root.findViewById(R.id.on_board_img1);
        ImageView img = root.findViewById(R.id.on_board_img);

        if (img1 != null) {
            // slide the image down from above into its place, then start pulsing it
            TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, -300.0f, 0.0f);
            // The deltas are in pixels, so the image starts 300 px above its laid-out position and
            // ends there. ZORDER_TOP draws it above sibling content while it moves.
            animation.setZAdjustment(Animation.ZORDER_TOP);
            animation.setDuration(1500);
            // setFillAfter keeps the final, in-place transform once the 1500 ms slide ends.
            animation.setFillAfter(true);
            img1.startAnimation(animation);

            // The listener is read when the animation ends, so attaching it after startAnimation
            // still hands the image over to the endless pulse when the slide finishes.
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart (Animation animation) {

                }

                @Override
                public void onAnimationEnd (Animation animation) {
                    startAlphaAnimation(img1);
                }

                @Override
                public void onAnimationRepeat (Animation animation) {

                }
            });
        }
        else if (img != null) {
            startAlphaAnimation(img);
        }
        return  root;
    }

}
