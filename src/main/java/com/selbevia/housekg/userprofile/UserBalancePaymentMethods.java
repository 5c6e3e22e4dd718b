package com.selbevia.housekg.userprofile;

import android.content.Intent;
import android.os.Bundle;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;

/**
 * The choice of a payment method for a top-up. Extra int "amount"; started for result 1.
 * Results of the payment screens it opens (UserBalanceInternetEnquiry,
 * UserBalanceInstructionActivity) are handed back to the caller as they are: RESULT_OK with
 * "balance", "userBalance" or "return".
 */
public class UserBalancePaymentMethods extends RootActivity {
    private int amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_balance_methods);
        setTitle(getResources().getString(R.string.choose_payment_method));

        Intent intent = getIntent();
        amount = intent.getIntExtra("amount", 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
