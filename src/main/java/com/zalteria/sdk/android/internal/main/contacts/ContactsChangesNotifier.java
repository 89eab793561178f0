/*
 * Fans out contact-change events to registered ContactChangedCallback observers. They are held
 * through weak references, so being registered does not keep an observer alive. Every access to
 * the list is synchronized on the list itself.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import com.zalteria.sdk.android.ContactsManager.ContactChangedCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ContactsChangesNotifier {

	private static ContactsChangesNotifier mInstance;

	private final ArrayList<WeakReference<ContactChangedCallback>> mObservers = new ArrayList<WeakReference<ContactChangedCallback>>();

	public static synchronized ContactsChangesNotifier getInstance() {
		if (mInstance == null)
			mInstance = new ContactsChangesNotifier();
		return mInstance;
	}

	private ContactsChangesNotifier() {

	}

	/**
	 * Calls each observer that is still reachable, in registration order, while holding the list
	 * lock; collected entries are skipped but stay in the list.
	 */
	public void notifyObservers() {
		synchronized (mObservers) {
			if (mObservers.size() == 0)
				return;

			for (WeakReference<ContactChangedCallback> observer : mObservers) {
				ContactChangedCallback strongReference = observer.get();
				if (strongReference != null) {
					strongReference.onContactsChanged();
				}
			}
		}
	}

	/**
	 * Duplicates are not checked, so a callback registered twice is notified twice until
	 * unregister removes every copy.
	 */
	public void register(ContactChangedCallback callback) {
		synchronized (mObservers) {
			mObservers.add(new WeakReference<ContactChangedCallback>(callback));
		}
	}

	public void unregister(ContactChangedCallback callback) {

		synchronized (mObservers) {
			Iterator<WeakReference<ContactChangedCallback>> iterator = mObservers.iterator();
			while (iterator.hasNext()) {
				WeakReference<ContactChangedCallback> next = iterator.next();
				ContactChangedCallback strongReference = next.get();
				// Also drops references whose observers were already collected.
				if (strongReference == callback || strongReference == null) {
					iterator.remove();
				}
			}
		}
	}
}
