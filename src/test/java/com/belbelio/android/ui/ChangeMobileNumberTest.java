package com.belbelio.android.ui;

import static com.zalteria.sdk.android.LocalBackend.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import backend.Backend;

import com.belbelio.android.ui.activity.ChangeMobileNumberActivity;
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

@RunWith(RobolectricTestRunner.class)
public class ChangeMobileNumberTest {

    @BeforeClass
    public static void backend() {
        LocalBackend.server();
    }

    @Test
    public void theNewNumberTakesOverOnceItsCodeIsEntered() {
        Backend server = LocalBackend.startSdk();
        String old = LocalBackend.signUp(), number = LocalBackend.newNumber();
        ChangeMobileNumberActivity activity = Robolectric.buildActivity(ChangeMobileNumberActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.tv_mobile_number)).setText(number);
        activity.findViewById(R.id.btn_continue).performClick();
        LocalBackend.eventually(() -> ZKAccountManagerImpl.getInstance().hadPreValidation());

        Result<Void> validated = new Result<>();
        ZalteriaSDK.getAccountManager().validateChangingPhoneNumber(code(LocalBackend.receiveSms(number)), validated);
        assertEquals(0, validated.code());
        assertEquals(number.substring(1), ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber());
        assertNotNull(server.account(number));
        assertNull(server.account(old));
    }
}
