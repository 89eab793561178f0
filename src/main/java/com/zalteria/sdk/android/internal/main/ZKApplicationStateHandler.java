/*
 * Listens to lifecycle events of the owner it is registered with. On start it calls notifyAppState
 * with false and, when the account needs no registration, encrypts legacy local files. On stop it
 * calls notifyAppState with true, and on destroy it deletes the temporary encrypted attachment
 * folder.
 */
package com.zalteria.sdk.android.internal.main;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;

public class ZKApplicationStateHandler implements LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        EncryptionUtil.deleteAttachmentTempEncFolder();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForeground() {
        InnerZalteriaSDK.notifyAppState(false);

        if (!ZKAccountManagerImpl.getInstance().userNeedsRegistration()) {
            // Encrypt legacy local files
            ZKFileStorage.encryptAllLegacyFiles();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackground() {
        InnerZalteriaSDK.notifyAppState(true);
    }
}
