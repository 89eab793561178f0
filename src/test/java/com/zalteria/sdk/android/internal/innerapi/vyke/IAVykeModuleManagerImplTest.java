/*
 * exercises the credit module manager against a local backend: one test lists bundle types and
 * areas, gathers the bundles of each area, buys bundles and checks the balance and the owned
 * bundle, and the other moves credit between two signed-up accounts. Both tests start the SDK with
 * LocalBackend.startSdk and sign up, then read balances straight from the Backend's account
 * record, so the SDK's answers can be checked against the server's own state.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.Backend;

import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.LocalBackend.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IAVykeModuleManagerImplTest {

    /**
     * one manager instance is held in a static field and shared by both tests; each test still
     * starts its own backend before using it.
     */
    private static final IAVykeModuleManagerImpl vyke = IAVykeModuleManagerImpl.getInstance();

    private static BigDecimal balance(Backend server, String number) {
        // the account record must hold the balance as a BigDecimal under the balance key, or the
        // cast throws a ClassCastException.
        return (BigDecimal) server.account(number).get("balance");
    }

    /**
     * sends credit in AUD to the given number and returns the code its callback reported; the
     * tests expect 0 for an accepted transfer and 101 for a refused one.
     */
    private static int transfer(String to, String amount) {
        Result<Void> sent = new Result<>();
        vyke.transferCredit(to, "AUD", amount, sent);
        return sent.code();
    }

    @Test
    public void listsBundlesAndBuysOneAgainstTheBalance() {
        Backend server = LocalBackend.startSdk();
        String number = LocalBackend.signUp();
        BigDecimal start = balance(server, number);
        Result<int[]> types = new Result<>();
        vyke.getBundleType(types::set);
        assertEquals(200, types.code());
        // on failure the message prints the whole array; there must be at least two types and the
        // first must be 0, the type then used for areas and bundles.
        assertTrue(Arrays.toString(types.value()), types.value().length >= 2 && types.value()[0] == 0);
        Result<List<String>> areas = new Result<>();
        vyke.getBundleArea(0, areas::set);
        // type 0 must offer exactly the areas AU and 001, in that order.
        assertEquals(Arrays.asList("AU", "001"), areas.value());

        List<CreditBundle> offered = new ArrayList<>();
        for (String area : areas.value()) {
            Result<List<CreditBundle>> bundles = new Result<>();
            // only the code and the list are kept; the third callback argument is ignored.
            vyke.getBundle(0, area, (code, list, owned) -> bundles.set(code, list));
            offered.addAll(bundles.value());
        }
        // bundles are gathered area by area in list order, so local is the first bundle gathered
        // and world simply the second, which may come from either area depending on how many the
        // first area offers.
        CreditBundle local = offered.get(0), world = offered.get(1);
        assertEquals(100, local.getMinutes());
        assertEquals("D", local.getUnit());

        Result<Void> bought = new Result<>();
        vyke.buyBundle(local.getId(), bought);
        // the first purchase must succeed with 0, and the second must be refused with 920.
        assertEquals(0, bought.code());
        Result<Void> tooDear = new Result<>();
        vyke.buyBundle(world.getId(), tooDear);
        assertEquals(920, tooDear.code());

        Result<BalanceInfo> info = new Result<>();
        vyke.getBalance(info::set);
        // only the first purchase's price may leave the balance: a start of 10.00 and a price of
        // 2.50 expect 7.50, compared as floats within 0.001.
        assertEquals(start.subtract(new BigDecimal(local.getPrice())).floatValue(), info.value().getBalanceValue(), 0.001f);
        // the one owned bundle must be the bought one, with 100 original minutes and only the AU
        // area.
        assertEquals(1, info.value().getBundleList().size());
        assertEquals(100, info.value().getBundleList().get(0).getOriginalMinutes());
        assertEquals(Arrays.asList("AU"), info.value().getBundleList().get(0).getAreas());
    }

    @Test
    public void transfersCreditToARegisteredUserButNotPastTheBalance() {
        Backend server = LocalBackend.startSdk();
        String recipient = LocalBackend.signUp();
        String sender = LocalBackend.signUp();
        BigDecimal recipientStart = balance(server, recipient), senderStart = balance(server, sender);

        // compareTo is used so that a scale difference such as 5 against 5.00 does not fail the
        // check; the sender loses exactly 5.00 and the recipient gains it.
        assertEquals(0, transfer(recipient, "5.00"));
        assertEquals(0, senderStart.subtract(new BigDecimal("5.00")).compareTo(balance(server, sender)));
        assertEquals(0, recipientStart.add(new BigDecimal("5.00")).compareTo(balance(server, recipient)));

        // the sender now holds senderStart minus 5.00, so sending the whole senderStart exceeds
        // the balance and must return 101; a number from newNumber that never signed up must also
        // get 101.
        assertEquals(101, transfer(recipient, senderStart.toPlainString()));
        assertEquals(101, transfer(LocalBackend.newNumber(), "1.00"));
        // neither refused transfer may have changed the sender's balance.
        assertEquals(0, senderStart.subtract(new BigDecimal("5.00")).compareTo(balance(server, sender)));
    }
}
