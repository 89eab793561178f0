package com.belbelio.android.ui;

/**
 * The type of the theme class that the class_theme_getter resource names.
 */
public interface IThemeGetter {
}
