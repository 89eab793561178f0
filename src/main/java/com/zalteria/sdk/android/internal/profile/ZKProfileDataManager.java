package com.zalteria.sdk.android.internal.profile;

import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.internal.main.dao.ProfileContactRelDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.dao.UserDao;

/**
 * Profile data of the active user, kept in sdk_data.db through ProfileDAO and
 * ProfileContactRelDAO.
 */
public class ZKProfileDataManager {

    /**
     * Deletes the active user's profiles and their contact links, like ZKIMDataManager.clearInstance
     * does for chats. A later profile sync fetches them again from the server.
     */
    public static void clearInstance() {
        synchronized (ZKProfileDataManager.class) {
            long userId = UserDao.getInstance().getActiveUserId();
            if (userId == -1) {
                return;
            }
            for (Profile profile : ProfileDAO.getInstance().getAllProfile()) {
                ProfileDAO.getInstance().deleteProfileById(profile.getId());
            }
            ZKSDKDataManager.getInstance().delete(ProfileContactRelDAO.TABLE_PROFILE_CONTACT_REL_TABLE,
                    ProfileContactRelDAO.FIELD_USER_ID + " = ?", new String[] { String.valueOf(userId) });
        }
    }
}
