/*
 * Verifies stored in-app purchase receipts with the account server on a background thread.
 * scheduleSync starts a worker, or, if one is running, flags a rerun so that requests arriving
 * mid-run fold into one more pass. Each pass marks or deletes verified receipts and raises the
 * credit-changed flag when any receipt changed.
 */
package com.belbelio.android;

import android.text.TextUtils;

import com.belbelio.android.app.AppState;
import com.belbelio.android.storage.PurchaseDao;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.billing.PurchaseReceipt;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.List;

public class PendingTransactionSync {
	
	/**
	 * Both flags are read and written only under the class lock.
	 */
	private static boolean syncRunning;
	private static boolean resyncRequested;
	
	static void runSync() {
		
		verifyPendingTransactions();
	}
	
	public static void scheduleSync() {
		
		synchronized(PendingTransactionSync.class) {
			if (syncRunning) {
				resyncRequested = true;
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {

						synchronized(PendingTransactionSync.class) {
							syncRunning = true;
						}

						// Run again while further syncs were requested during a run
						while (true) {
							PendingTransactionSync.runSync();
							
							synchronized(PendingTransactionSync.class) {
								
								if (resyncRequested) {
									resyncRequested = false;
									continue;
								} else {
									break;
								}
							}
						}

						synchronized(PendingTransactionSync.class) {
							syncRunning = false;
							resyncRequested = false;
						}
					}
					
				}).start();
			}
		}
	}
	
	/**
	 * Unverified receipts stay in storage for the next pass. Verified receipts that were already
	 * consumed are deleted, and the rest are kept and marked verified. The currency falls back to
	 * the default code when app state has none.
	 */
	private static void verifyPendingTransactions() {
		
		PurchaseDao dao = PurchaseDao.getInstance();
		List<PurchaseReceipt> receipts = dao.getAllReceipts();
		if (receipts.size() == 0) {
			return;
		}
		
		boolean updated = false;
		String currency = AppState.getInstance().currency;
		if (TextUtils.isEmpty(currency)) {
			currency = VykeUtils.getDefaultCurrencyCode();
		}
		for (int i = 0; i < receipts.size(); i++) {
			PurchaseReceipt receipt = receipts.get(i);
			if (receipt.isVerified()) {
				continue;
			}
			boolean verified = InnerAPI.getAccountManager().isTransactionVerified(receipt.getProductId(), receipt.getReceiptData(),
				receipt.getSignature(), "MANAGED", currency);
			
			if (verified) {
				if (receipt.isConsumed()) {
					dao.deletePurchaseToken(receipt.getPurchaseToken(), receipt.getOrderId());
				} else {
					dao.updateVerificationStatus(receipt.getPurchaseToken(), receipt.isConsumed(), true);
				}
				updated = true;
			}
		}
		
		if (updated) {
			AppState.getInstance().setCreditChanged(true);
		}
	}
}
