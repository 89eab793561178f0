package com.zalteria.sdk.android.internal.innerapi;

/**
 * Plain mutable holder. The id is 0 and the name is null until the setters are called.
 */
public class ZKContactGroup {

    /**
     * Contact list id
     */
    private long mGroupId;

    /**
     * Contact list name
     */
    private String mGroupName;

    /**
     * @return List Id
     */
    public long getGroupId() {
        return mGroupId;
    }

    /**
     * @return List Name
     */
    public String getGroupName() {
        return mGroupName;
    }

    /**
     * Setter List Id
     *
     * @param groupId
     */
    public void setGroupId(long groupId) {
        mGroupId = groupId;
    }

    /**
     * Setter List Name
     *
     * @param listName
     */
    public void setGroupName(String listName) {
        this.mGroupName = listName;
    }
}
