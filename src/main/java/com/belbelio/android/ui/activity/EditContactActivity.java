/*
 * Shows EditContactFragment under a custom edit-contact title, passing it the intent extras. The
 * fragment is added under the tag "FRAGMENT_TAG" so that permission results delivered to the
 * activity can be found and handed on to it. The fragment is added only on a fresh start because
 * the fragment manager restores it after recreation.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.ui.fragments.BaseFragment;
import com.belbelio.android.ui.fragments.EditContactFragment;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;

public class EditContactActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.activity_simple_default_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        ZalteriaTextView title = (ZalteriaTextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(VykeUtils.getString(R.string.CONTACTDETAILS_edit_contact));
        getSupportActionBar().setTitle("");
        updateBackArrowColor();


        if (savedInstanceState == null) {
            final Fragment fragment = new EditContactFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "FRAGMENT_TAG").commit();
        }
    }

    /**
     * Permission results go to the activity first. This forwards them to the tagged fragment, but
     * only if that fragment is a BaseFragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull
    String[] permissions, @NonNull
    int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentByTag = fragmentManager.findFragmentByTag("FRAGMENT_TAG");
        if (fragmentByTag != null && fragmentByTag instanceof BaseFragment) {
            ((BaseFragment) fragmentByTag).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
