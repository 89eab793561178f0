package com.belbelio.android.ui;

import com.belbelio.android.ui.fragments.BaseFragment;

/**
 * Maps the screen ids the menus and containers use to activities and fragments.
 */
public interface IScreenResolver {

    Class<?> getScreen(int id);

    BaseFragment getFragment(int id);
}
