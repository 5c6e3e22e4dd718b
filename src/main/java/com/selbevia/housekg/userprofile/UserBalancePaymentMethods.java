package com.selbevia.housekg.userprofile;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The choice of a payment method for a top-up. Extra int "amount"; started for result 1.
 * The methods are the entries of the "payment_account" map, under a header per "group" (a string
 * resource of that name, e.g. online_banking), the groups in the order they first appear. An entry
 * with a "key" shows the icon key_ic (key_dark_ic at night) and the title string key_title, else
 * its "name"; the keys that UserBalanceInternetEnquiry serves (mbank, bakai, megapay) pay online
 * there, every other entry opens its instructions in UserBalanceInstructionActivity. Results of
 * those screens are handed back to the caller as they are: RESULT_OK with "balance",
 * "userBalance" or "return".
 */
public class UserBalancePaymentMethods extends RootActivity {
    private static final List<String> ONLINE_KEYS = Arrays.asList("mbank", "bakai", "megapay");

    private int amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_balance_methods);
        setTitle(getResources().getString(R.string.choose_payment_method));

        Intent intent = getIntent();
        amount = intent.getIntExtra("amount", 0);

        LinkedHashMap<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject method : app.getMapData("payment_account").values()) {
            String group = method.optString("group");
            if (!groups.containsKey(group)) groups.put(group, new ArrayList<>());
            groups.get(group).add(method);
        }
        // A header row is a String, a method row its JSONObject.
        final List<Object> rows = new ArrayList<>();
        for (String group : groups.keySet()) {
            if (!group.isEmpty()) {
                int groupRes = getResources().getIdentifier(group, "string", getPackageName());
                rows.add(groupRes != 0 ? getResources().getString(groupRes) : group);
            }
            rows.addAll(groups.get(group));
        }

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<Object>(this, R.layout.row_simple_list_item, rows) {
            @Override
            public boolean isEnabled(int position) {
                return rows.get(position) instanceof JSONObject;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.row_simple_list_item, parent, false);
                TextView title_txt = row.findViewById(R.id.title_txt);
                ImageView img_ico = row.findViewById(R.id.img_ico);
                Object item = rows.get(position);
                if (item instanceof String) {
                    title_txt.setText((String) item);
                    title_txt.setTypeface(null, Typeface.BOLD);
                    img_ico.setVisibility(View.GONE);
                } else {
                    title_txt.setText(title((JSONObject) item));
                    title_txt.setTypeface(null, Typeface.NORMAL);
                    int icon = icon((JSONObject) item);
                    img_ico.setVisibility(icon != 0 ? View.VISIBLE : View.INVISIBLE);
                    if (icon != 0) img_ico.setImageResource(icon);
                }
                return row;
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> choose((JSONObject) rows.get(position)));
    }

    private String title(JSONObject method) {
        String key = method.optString("key");
        int titleRes = key.isEmpty() ? 0 : getResources().getIdentifier(key + "_title", "string", getPackageName());
        return titleRes != 0 ? getResources().getString(titleRes) : method.optString("name");
    }

    private int icon(JSONObject method) {
        String key = method.optString("key");
        if (key.isEmpty()) return 0;
        int icon = Utilities.isNightMode() ? getResources().getIdentifier(key + "_dark_ic", "drawable", getPackageName()) : 0;
        return icon != 0 ? icon : getResources().getIdentifier(key + "_ic", "drawable", getPackageName());
    }

    private void choose(JSONObject method) {
        Intent intent;
        String key = method.optString("key");
        if (ONLINE_KEYS.contains(key)) {
            intent = new Intent(this, UserBalanceInternetEnquiry.class);
            intent.putExtra("key", key);
            intent.putExtra("amount", amount);
        } else {
            intent = new Intent(this, UserBalanceInstructionActivity.class);
            intent.putExtra("data", method.toString());
        }
        startActivityForResult(intent, 1);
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
