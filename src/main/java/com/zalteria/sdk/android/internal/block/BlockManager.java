package com.zalteria.sdk.android.internal.block;

import com.zalteria.sdk.android.IMManager;

import java.util.List;

/**
 * Thin layer over BlockUserDAO. Every read and write is scoped by the DAO to the active user. With
 * no active user, the DAO gives back empty lists, false or -1 and changes nothing.
 */
public class BlockManager {

    // One instance only.
    private static BlockManager mInstance = null;

    /**
     * Gets the singleton instance of block manager.
     * 
     * @return {@link BlockManager} The instance.
     */
    public static BlockManager getInstance() {
        if (mInstance == null) {
            mInstance = new BlockManager();
        }
        return mInstance;
    }

    /**
     * Gives the all blocked users numbers
     * 
     * @return List<String> List of blocked numbers
     */
    public List<String> getAllBlockedNumbers() {
        return BlockUserDAO.getInstance().getAllNumbers();
    }

    /**
     * Gives the all pending blocked users numbers
     * 
     * @return List<String> List of pending blocked numbers
     */
    public List<String> getAllBlockingNumbers() {
        // These are the numbers whose block is still pending. isBlocked already reports them as
        // blocked.
        return BlockUserDAO.getInstance().getAllNumbersByState(IMManager.BlockState.Blocking);
    }

    /**
     * Gives the all pending unblocked users numbers
     * 
     * @return List<String> List of pending unblocked numbers
     */
    public List<String> getAllUnBlockingNumbers() {
        return BlockUserDAO.getInstance().getAllNumbersByState(IMManager.BlockState.UnBlocking);
    }

    /**
     * Update DB for particular number with particular status locally
     * 
     * @param number phone number
     * @param blockingState latest state
     * 
     * @return Long value of inserted or updated state
     */
    public long insertBlockStatus(String number, IMManager.BlockState blockingState) {
        // Local changes carry no archive id. So if the number already holds this state, nothing is
        // written, because the DAO rewrites a repeated state only when an archive id is given.
        return BlockUserDAO.getInstance().insertOrUpdateBlockUser(number, blockingState.ordinal(),
                null);
    }

    /**
     * Check whether the given number is blocked state or not
     * 
     * @param number phone number
     * 
     * @return boolean value of state (true- Blocked, false- UnBlocked)
     */
    public boolean isNumberBlocked(String number) {
        return BlockUserDAO.getInstance().isBlocked(number);
    }

    /**
     * Block state received from server
     * 
     * @param number phone number
     * @param blockingState latest state for number
     * @param archiveId archive id if present, can be null if not
     */
    public void onBlockStateReceived(String number, IMManager.BlockState blockingState,
            String archiveId) {
        // UnBlocked is never stored. The row is deleted instead, and any number without a row
        // reads as unblocked.
        if (blockingState == IMManager.BlockState.UnBlocked) {
            BlockUserDAO.getInstance().unBlockUser(number);
        } else {
            // Other states are stored by ordinal, so reordering IMManager.BlockState would change
            // the meaning of rows already in the database.
            BlockUserDAO.getInstance().insertOrUpdateBlockUser(number, blockingState.ordinal(),
                    archiveId);
        }
    }

    /**
     * Un block all the numbers
     */
    public void unBlockAllUsers() {
        BlockUserDAO.getInstance().unBlockAllUser();
    }
}
