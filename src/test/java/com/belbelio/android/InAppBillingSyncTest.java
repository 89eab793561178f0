/*
 * Drives one Play top-up receipt through InAppBillingSync against LocalBackend. A fresh RSA key
 * pair signs the purchase and its public half is published to the backend. A signed purchase is
 * then stored through PurchaseDao and the sync is fired directly. The test waits until the receipt
 * is gone and checks the account's balance.
 */
package com.belbelio.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.belbelio.android.storage.DatabaseManager;
import com.belbelio.android.storage.PurchaseDao;
import com.zalteria.sdk.android.LocalBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingSyncTest {

    @BeforeClass
    public static void startStandIns() {
        LocalBackend.server();
    }

    @Test
    public void aPendingReceiptIsVerifiedAndRemoved() throws Exception {
        String number = LocalBackend.signUp();
        BigDecimal start = (BigDecimal) LocalBackend.server().account(number).get("balance");
        // Play's part, test-only: it signs the purchase with the key the backend knows as the app's licence key
        KeyPair play = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Set before the sync runs, so the signature made below is checked against this run's own
        // key.
        System.setProperty("backend.playKey", Base64.getEncoder().encodeToString(play.getPublic().getEncoded()));
        // The token inside the signed JSON is the one stored with the receipt and looked up at the
        // end; the number in it keeps it distinct for each signed-up account.
        String token = "token-" + number, data = "{\"orderId\":\"GPA.0001\",\"packageName\":\"com.wantok.vtl\","
                + "\"productId\":\"credit_5\",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
        // The signature covers the exact UTF-8 bytes of data, so that string must be stored
        // unchanged for it to verify.
        Signature sign = Signature.getInstance("SHA1withRSA");
        sign.initSign(play.getPrivate());
        sign.update(data.getBytes(UTF_8));

        DatabaseManager.resetInstance();
        PurchaseDao dao = PurchaseDao.getInstance();
        dao.updatePurchase(dao.insertTopUpPurchase("credit_5"), token, data, Base64.getEncoder().encodeToString(sign.sign()), true, false);
        new InAppBillingSync().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        // The sync finishes later, so the test polls until no receipt with this token is left.
        LocalBackend.eventually(() -> dao.getReceiptByToken(token) == null);
        // 5 USD of credit, in the user's AUD
        assertEquals(0, start.add(new BigDecimal("7.50")).compareTo((BigDecimal) LocalBackend.server().account(number).get("balance")));
    }
}
