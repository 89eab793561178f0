/*
 * Checks the change-mobile-number screen against LocalBackend. A valid new number leads to a
 * pre-validation, and the code texted to that number completes the change, moving the server
 * account from the old number to the new one. Letters typed as a number are refused in a dialog,
 * and the registered number stays as it was.
 */
package com.belbelio.android.ui;

import static com.zalteria.sdk.android.LocalBackend.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import com.belbelio.android.ui.activity.ChangeMobileNumberActivity;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.LocalBackend.Result;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangeMobileNumberTest {

    @BeforeClass
    public static void backend() {
        LocalBackend.server();
    }

    @Test
    public void theNewNumberTakesOverOnceItsCodeIsEntered() {
        // The returned server is the one whose accounts are checked at the end of the test.
        Backend server = LocalBackend.startSdk();
        // The first sign-up becomes the signed-in account; newNumber gives a number not yet
        // registered.
        String old = LocalBackend.signUp(), number = LocalBackend.newNumber();
        ChangeMobileNumberActivity activity = Robolectric.buildActivity(ChangeMobileNumberActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.tv_mobile_number)).setText(number);
        activity.findViewById(R.id.btn_continue).performClick();
        // Clicking Continue only starts the request; the code can be validated only once the
        // pre-validation has happened.
        LocalBackend.eventually(() -> ZKAccountManagerImpl.getInstance().hadPreValidation());

        Result<Void> validated = new Result<>();
        // The code is taken from the SMS the backend sent to the new number.
        ZalteriaSDK.getAccountManager().validateChangingPhoneNumber(code(LocalBackend.receiveSms(number)), validated);
        assertEquals(0, validated.code());
        // The registered number is held without its first character, hence substring(1) on the
        // number that was entered.
        assertEquals(number.substring(1), ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber());
        assertNotNull(server.account(number));
        // The old number's account no longer exists once the change is validated.
        assertNull(server.account(old));
    }

    /** letters are no number: a message says so, and no change is asked for */
    @Test
    public void lettersForANumberAreRefusedWithAMessage() {
        LocalBackend.startSdk();
        String number = LocalBackend.signUp();
        ChangeMobileNumberActivity activity = Robolectric.buildActivity(ChangeMobileNumberActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.tv_mobile_number)).setText("mynumber");
        activity.findViewById(R.id.btn_continue).performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(VykeUtils.getString(R.string.CALLING_Invalid_phone_number_msg),
                ((TextView) shown.findViewById(R.id.content)).getText().toString());
        // The dialog is dismissed before checking that nothing was sent on.
        shown.findViewById(R.id.buttonPositive).performClick();
        // Dismissing the dialog must not start a pre-validation for the letters.
        assertFalse(ZKAccountManagerImpl.getInstance().hadPreValidation());
        assertEquals(number.substring(1), ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber());
    }
}
