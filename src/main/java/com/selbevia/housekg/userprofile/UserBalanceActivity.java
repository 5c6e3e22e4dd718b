/*
 * Shows the signed-in user's balance and lets them pick a top-up amount, then passes that amount
 * to UserBalancePaymentMethods. onCreate sends guests to the login screen; otherwise
 * initUserBalance fills adapterArray with a balance row, two link rows, a heading, one row per
 * preset amount, an "another amount" row and two blank rows, and binds it to the RecyclerView with
 * this activity as the click listener. The field amount holds the current choice, and zero means
 * the user must type a sum in showBalanceEnterDialog. The balance comes from the launching intent
 * or from /self/balance, and results from child screens rewrite row 0 in place.
 */
package com.selbevia.housekg.userprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.adapters.RecycleViewAdapter;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.login.LoginActivity;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.pages.ActivatePromoCodeActivity;
import com.selbevia.housekg.pages.PaymentHistoryView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked {

	private RecycleViewAdapter adapter;
	/**
	 * Row order is fixed: getBalance and onActivityResult rewrite position 0, which must stay the
	 * balance row.
	 */
	private List<ItemObj> adapterArray = new ArrayList<>();

	private SharedData app;

	/**
	 * Preset entries from "payment_amounts"; getPercentFromAmount also reads their "percent"
	 * values.
	 */
	private JSONArray bonusesArray;

	private int balance = 0;
	/**
	 * Zero means no fixed sum is chosen, so the refill button opens the manual-entry dialog
	 * instead of the payment screen.
	 */
	private int amount = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and before the content view is inflated, so this screen's
		// views are created through the icon-aware inflater.
		LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate())); // we set the delegate for the underlying appcompat delegate
		super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_balance);
		setTitle(getResources().getString(R.string.profile_balance));

        app = (SharedData) getApplication();
        if (SharedData.isLoggedIn) {
            initUserBalance();
        } else {
            startActivity(new Intent(UserBalanceActivity.this, LoginActivity.class));
            finish();
        }
    }

    private void initUserBalance() {
        try {
            JSONObject user = app.getUserObject();
            // A missing user object also goes to login, and returning here stops the list from
            // being built without an id.
            if (user == null){
                startActivity(new Intent(UserBalanceActivity.this, LoginActivity.class));
                finish();
                return;
            }
            Intent intent = getIntent();

            String userId = user.getString("id");

            // getBalance runs in the background; its reply later overwrites row 0 and the balance
            // field.
            if (!intent.hasExtra("balance")) {
                getBalance();
            } else {
                balance = intent.getIntExtra("balance", 0);
            }
            balance = intent.getIntExtra("balance", 0);

            // Row type numbers such as 18, 17, 0 and 33 select how the adapter draws a row;
            // onItemClick treats type 33 as an amount choice.
            ItemObj item1 = new ItemObj(balance + " " + getResources().getString(R.string.edinits), userId, 18, "", false, false, 0);
            adapterArray.add(item1);

            // The keys "history" and "activatePromo" are what onItemClick matches to open the
            // matching screen.
            ItemObj item2 = new ItemObj("", getResources().getString(R.string.payment_history), 17, "history", false, false, 0);
            adapterArray.add(item2);

            ItemObj item3 = new ItemObj("", getResources().getString(R.string.activate_promocode), 17, "activatePromo", false, false, 0);
            adapterArray.add(item3);

            ItemObj item4 = new ItemObj("", getResources().getString(R.string.choose_amount_to_fill), 0, "", false, false, 0);
            adapterArray.add(item4);

            // LinkedHashMap values keep insertion order, so bonusesArray indices follow the order
            // of the preset rows.
            LinkedHashMap<String, JSONObject> mapArray = app.getMapData("payment_amounts");
            bonusesArray = new JSONArray(mapArray.values());

            for (int i = 0; i < bonusesArray.length(); i++) {
                JSONObject obj = bonusesArray.getJSONObject(i);

                int isDefault = -1;
                // Four rows come before the presets, so entry i sits at adapter position i + 4;
                // for example, a default third entry (i = 2) gets 6, and every other entry gets
                // -1.
                if (obj.getInt("is_default") == 1) isDefault = i + 4;

                ItemObj item5 = new ItemObj("", "", 33, "", false, false, isDefault);
                // The row keeps its whole JSON so that onItemClick can read "amount" back from it.
                item5.dataStr = obj.toString();
                adapterArray.add(item5);
            }
            JSONObject defaultObj = Utilities.findObjByIdAndKeyFromJSON(bonusesArray, 1, "is_default");
            // The preselected amount comes from the entry this lookup returns, so the refill
            // button works without a tap.
            amount = defaultObj.getInt("amount");

            // enter manually amount
            JSONObject amountObj = new JSONObject().put("amount", 0).put("title", getResources().getString(R.string.another_amount));
            ItemObj item6 = new ItemObj("", "", 33, "", false, false, 0);
            item6.dataStr = amountObj.toString();
            adapterArray.add(item6);

            ItemObj emptyItem = new ItemObj("", "", 0, "", false, false, 0);
            adapterArray.add(emptyItem);
            ItemObj emptyItem2 = new ItemObj("", "", 0, "", false, false, 0);
            adapterArray.add(emptyItem2);

            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(UserBalanceActivity.this);

            final RecyclerView recyclerView = findViewById(R.id.recycleView);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));

            adapter = new RecycleViewAdapter(UserBalanceActivity.this, adapterArray);
            adapter.setOnClick(UserBalanceActivity.this);
            recyclerView.setAdapter(adapter);


            Button refill_btn = findViewById(R.id.refill_btn);
            refill_btn.setOnClickListener(view -> {
                if (amount == 0) {
                    showBalanceEnterDialog();
                } else {
                    Intent intent1 = new Intent(UserBalanceActivity.this, UserBalancePaymentMethods.class);
                    intent1.putExtra("amount", amount);
                    startActivityForResult(intent1, 1);
                }
            });

        } catch (JSONException e) {
            // Any JSON error ends setup at that point, leaving the later rows, the adapter and the
            // button listener unset.
            Log.d("MyActivity", "JSONException = " + e);
        }
    }

	@Override
	public void onItemClick(int position, ItemObj obj) {
		if (obj.key.equals("history")) {
			startActivity(new Intent(UserBalanceActivity.this, PaymentHistoryView.class));
		} else if (obj.key.equals("activatePromo")) {
			Intent intent = new Intent(UserBalanceActivity.this, ActivatePromoCodeActivity.class);
			startActivityForResult(intent, 1);
		} else if (obj.type == 33) {
			try {
				JSONObject amountObj = new JSONObject(obj.dataStr);
				amount = amountObj.getInt("amount");
				if (amount == 0) showBalanceEnterDialog();
			} catch (JSONException e) {
			}
		}
	}

	public void showBalanceEnterDialog() {
		try {
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
			final View mView = getLayoutInflater().inflate(R.layout.dialog_enter_balance_dialog, null);
			mBuilder.setView(mView);
			final AlertDialog dialog = mBuilder.create();

			int min_amount = 50;
			// The minimum is stored as a string preference and falls back to 50 when it is absent.
			if (app.getStringFromPref("min_amount") != null) min_amount = Integer.valueOf(app.getStringFromPref("min_amount"));

			TextView bonus_tip_txt = mView.findViewById(R.id.bonus_tip_txt);
			bonus_tip_txt.setText(getResources().getString(R.string.min_balance_payment, min_amount) + ". " + getResources().getString(R.string.bonus_tip));
			EditText amount_txt = mView.findViewById(R.id.input_txt);
			final int minAmount = min_amount;

			Button refill_btn = mView.findViewById(R.id.refill_btn);
			refill_btn.setOnClickListener(arg0 -> {
				// Empty or non-positive input is ignored with no message, and a sum below the
				// minimum only shows a toast, leaving the dialog open.
				if (!amount_txt.getText().toString().isEmpty() && Integer.valueOf(amount_txt.getText().toString()) > 0) {
					// This local amount shadows the field, so a typed sum never changes the preset
					// selection.
					int amount = Integer.valueOf(amount_txt.getText().toString());
					if (amount < minAmount) {
						Utilities.showToastMsg(UserBalanceActivity.this, getResources().getString(R.string.min_balance_payment, minAmount));
					} else {
						Intent intent = new Intent(UserBalanceActivity.this, UserBalancePaymentMethods.class);
						intent.putExtra("amount", amount);
						startActivityForResult(intent, 1);
						amount_txt.setText("");
						dialog.dismiss();
					}
				}
			});
			// The first "bonuses" entry's amount is the threshold at which the bonus line appears,
			// and a JSON error here skips dialog.show(), so no dialog opens.
			LinkedHashMap<String, JSONObject> bonusesMapArray = app.getMapData("bonuses");
			JSONArray bonusesArr = new JSONArray(bonusesMapArray.values());
			int bonusAmount = bonusesArr.getJSONObject(0).getInt("amount");

			LinearLayout discount_balance_lt = mView.findViewById(R.id.discount_balance_lt);
			TextView discount_balance_txt = mView.findViewById(R.id.discount_balance_txt);

			amount_txt.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// amount changed
					// bonus
					if (!s.toString().isEmpty()) {
						long amount = Long.valueOf(amount_txt.getText().toString());
						int percent = getPercentFromAmount((int) amount);
						// Integer division happens before rounding, so the remainder is dropped:
						// 1999 at 5 percent gives 9995 / 100 = 99.
						long discountAmount = Math.round(percent * amount / 100L);
						discount_balance_txt.setText("+" + Utilities.formatToThousands(discountAmount) + " " + getResources().getString(R.string.edinits));
						// INVISIBLE rather than GONE keeps the bonus line's space, so the layout
						// does not jump while typing.
						if (amount >= bonusAmount) discount_balance_lt.setVisibility(View.VISIBLE);
						else discount_balance_lt.setVisibility(View.INVISIBLE);
					} else {
						discount_balance_lt.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

		} catch (JSONException e) {
		}
	}

	/**
	 * Returns the percent of the last preset whose amount is at most the given sum: with presets
	 * 500→5 and 1000→10, 1200 gives 10 and 400 gives 0.
	 */
	private int getPercentFromAmount(int amount) {
		int percent = 0;
		try {
			for (int i = 0; i < bonusesArray.length(); i++) {
				JSONObject obj = bonusesArray.getJSONObject(i);
				if (amount >= obj.getInt("amount")) percent = obj.getInt("percent");
			}
		} catch (JSONException e) {
		}
		return percent;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFirebaseAnalytics.setCurrentScreen(this, "Баланс", null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both child screens are started with request code 1, so only the result code and the
		// extras decide what happens.
		if (resultCode == Activity.RESULT_OK) {
			if (data.hasExtra("balance") || data.hasExtra("userBalance")) {
				if (data.hasExtra("balance")) {
					// "balance" is a delta: a balance of 100 with an extra of 50 becomes 150,
					// while "userBalance" replaces the value outright.
					int toAdd = data.getExtras().getInt("balance");
					balance += toAdd;
				} else {
					balance = data.getExtras().getInt("userBalance");
				}
				((ItemObj) adapterArray.get(0)).hint = balance + " " + getResources().getString(R.string.edinits);
				adapter.notifyItemChanged(0);
				// The flag tells the profile screen to reload once the user goes back.
				SharedData.refreshUserCabinet = true;
			} else {
				if (data.hasExtra("return")) {
					SharedData.refreshUserCabinet = true;
					// A "return" extra closes this screen too, and it also sets the reload flag.
					finish();
				}
			}
		}
	}

    /**
     * Only a JSON object with outcome "success" updates the row; failures are ignored, and the row
     * keeps its earlier value.
     */
    private void getBalance() {
        ApiRestClient.getAuth("/self/balance", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                try {
                    if (data != null && data.has("outcome") && data.getString("outcome").equals("success")) {
                        JSONObject dataObj = data.getJSONObject("data");
                        // The balance arrives as a decimal string and is rounded to whole units:
                        // "120.6" becomes 121.
                        balance = Math.round(Float.parseFloat(dataObj.getString("balance")));

                        ((ItemObj) adapterArray.get(0)).hint = balance + " " + getResources().getString(R.string.edinits);
                        adapter.notifyItemChanged(0);

                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
            }
        });
    }
}
