/*
 * Describes one navigation menu entry: an icon resource, a title, an optional message, optional
 * children with a sub-menu flag, a screen ID and a group ID. An item is built either from explicit
 * values or from a screen ID alone. In the second case a fixed switch picks the icon drawable and
 * passes a title string resource to VykeUtils.getString. Every field stays mutable through its
 * setter after construction.
 */
package com.belbelio.android.model;

import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

import java.util.ArrayList;

public class MenuItem {

    /**
     * This is a drawable resource ID. It stays 0 when a screen-ID constructor receives an ID that
     * the switch does not handle.
     */
    private int iconResId;
    private String title;
    private String message;
    /**
     * Null unless it is passed to the six-argument constructor or to setChildren.
     */
    private ArrayList<MenuItem> children;
    private boolean subMenu;
    private int screenId;
    /**
     * Holds -1 until it is set. Only the four-argument constructor and setGroupId change it.
     */
    private long groupId = -1;

    /**
     * Leaves every field at its default: 0, null, false, and a group ID of -1.
     */
    public MenuItem() {
    }

    /**
     * Sets every field except groupId, which keeps -1.
     */
    public MenuItem(int iconResId, String title, String message, ArrayList<MenuItem> children, boolean isSubMenu,int screenId) {
        this.setIconResId(iconResId);
        this.setTitle(title);
        this.setMessage(message);
        this.setChildren(children);
        this.setSubMenu(isSubMenu);
        this.setScreenId(screenId);
    }

    /**
     * Leaves the message and children null and the sub-menu flag false.
     */
    public MenuItem(int iconResId, String title, int screenId, long groupId) {
        this.setScreenId(screenId);
        this.setTitle(title);
        this.setIconResId(iconResId);
        this.setGroupId(groupId);
    }

    /**
     * The icon and title come from configureForScreen. For example, 3 gives the keypad icon and
     * the keypad title.
     */
    public MenuItem(int screenId) {
        this.setScreenId(screenId);
        configureForScreen(screenId);
    }

    /**
     * The message is set after configureForScreen, which never touches it, so it always holds
     * configureMessage whatever the screen ID.
     */
    public MenuItem(int screenId, String configureMessage) {
        this.setScreenId(screenId);
        configureForScreen(screenId);
        this.setMessage(configureMessage);
    }

    // ---------------- PRIVATE METHODS ----------------

    private void configureForScreen(int screenId) {

        // Matches bare integers rather than ScreenIds constants. The handled IDs are 2–6, 8–11 and
        // 22–24. Any other value, such as 7, leaves the icon at 0 and the title null.
        switch (screenId) {

            case 2:
                setIconAndTitle(
                        R.drawable.navigation_list_icon_home_screen,
                        R.string.MENU_home_screen
                );
                break;

            case 3:
                setIconAndTitle(
                        R.drawable.navigation_list_icon_keypad,
                        R.string.MENU_keypad
                );
                break;

            case 4:
                setIconAndTitle(
                        R.drawable.navigation_list_icon_recents,
                        R.string.MENU_recents
                );
                break;

            case 5:
                setIconAndTitle(
                        R.drawable.navigation_list_icon_messages,
                        R.string.MENU_messages
                );
                break;

            case 6:
                setIconAndTitle(
                        R.drawable.navigation_list_icon_contacts,
                        R.string.MENU_contacts
                );
                break;

            case 8:
                setIconAndTitle(
                        R.drawable.navigation_list_icon_credit,
                        R.string.MENU_credits
                );
                break;

            case 9:
                setIconAndTitle(
                        R.drawable.navigation_list_icon_global_rates,
                        R.string.MENU_rates
                );
                break;

            case 10:
                setIconAndTitle(
                        R.drawable.navigation_list_icon_my_profile,
                        R.string.MENU_profile
                );
                break;

            case 11:
                setIconAndTitle(
                        R.drawable.navigation_list_icon_recorded_calls,
                        R.string.MENU_recorded_calls
                );
                break;

            case 22:
                setIconAndTitle(
                        R.drawable.navigation_list_icon_euro_balance_icon,
                        R.string.VC_MENU_Vyke_account
                );
                break;

            case 23:
                setIconAndTitle(
                        R.drawable.navigation_list_icon_invite_icon,
                        R.string.MENU_get_free_credits
                );
                break;

            case 24:
                setIconAndTitle(
                        R.drawable.ic_menu_item,
                        R.string.SUPPORT_title
                );
                break;
        }
    }


    /**
     * The title is fetched as text once, at this point, so it keeps that text even if the resource
     * would later resolve differently, for example after a language change.
     */
    private void setIconAndTitle(int iconResId, int titleResId) {
        setIconResId(iconResId);
        setTitle(VykeUtils.getString(titleResId));
    }

    // ---------------- GETTERS & SETTERS ----------------

    public ArrayList<MenuItem> getChildren() {
        return children;
    }

    public int getIconResId() {
        return iconResId;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getMessage() {
        return message;
    }

    public int getScreenId() {
        return screenId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Reports the flag set by the six-argument constructor or by setSubMenu. It does not depend on
     * whether children is null or empty.
     */
    public boolean hasSubMenu() {
        return subMenu;
    }

    public void setChildren(ArrayList<MenuItem> children) {
        this.children = children;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setScreenId(int screenId) {
        this.screenId = screenId;
    }

    public void setSubMenu(boolean subMenu) {
        this.subMenu = subMenu;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
