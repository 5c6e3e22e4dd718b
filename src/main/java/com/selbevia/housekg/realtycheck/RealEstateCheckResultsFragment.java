package com.selbevia.housekg.realtycheck;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selbevia.housekg.R;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.userpages.MyRealtyReportsActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of a real estate check for the code (ENI) entered on RealEstateCheckActivity: looks
 * the code up and shows the object's address (or eni_not_found), then the cadastre reports (products
 * 31, 32, 33) to buy for that code, and the lawyer's check (product 22). A picked report is
 * confirmed and bought with POST /report/purchase {code, product_id}; a low balance (code 150004)
 * offers to fill the balance.
 */
public class RealEstateCheckResultsFragment extends Fragment {
    private static final String ARG_ENI = "eni";
    private static final String ARG_PARAM2 = "param2";

    private String eni;
    private String param2;

    private SharedData app;
    private CustomProgressDialog progressDialog;
    private TextView address_res_txt;
    private LinearLayout cadastre_layout;
    private LinearLayout cadaster_products_fr;

    public RealEstateCheckResultsFragment() {
    }

    public static RealEstateCheckResultsFragment newInstance(String eni, String param2) {
        RealEstateCheckResultsFragment fragment = new RealEstateCheckResultsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ENI, eni);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            eni = getArguments().getString(ARG_ENI);
            param2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_realestate_check_results, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        app = (SharedData) getActivity().getApplication();
        progressDialog = new CustomProgressDialog(getActivity(), R.style.CustomProgressDialogTheme);
        cadastre_layout = v.findViewById(R.id.cadastre_layout);
        cadaster_products_fr = v.findViewById(R.id.cadaster_products_fr);
        address_res_txt = v.findViewById(R.id.address_res_txt);
        if (address_res_txt != null && eni != null)
            address_res_txt.setText(eni);

        lookUp();
    }

    private void lookUp() {
        progressDialog.show();
        ApiRestClient.get("/report/cadastre?code=" + Uri.encode(eni), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (!isAdded()) return;
                progressDialog.hide();
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        showResult(response.getJSONObject("data").getString("address"));
                        return;
                    }
                } catch (JSONException e) {}
                address_res_txt.setText(getResources().getString(R.string.eni_not_found));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (!isAdded()) return;
                progressDialog.hide();
                Utilities.showDialog(getActivity(), getResources().getString(R.string.error_message_try_again));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                if (!isAdded()) return;
                progressDialog.hide();
                if (response != null && "error".equals(response.optString("outcome"))) {
                    address_res_txt.setText(getResources().getString(R.string.eni_not_found));
                } else {
                    Utilities.showDialog(getActivity(), getResources().getString(R.string.error_message_try_again));
                }
            }
        });
    }

    /**
     * Shows the address and one row per cadastre report (name, price, sample), and the lawyer's
     * check when product 22 is offered.
     */
    private void showResult(String address) {
        address_res_txt.setText(address);
        cadastre_layout.setVisibility(View.VISIBLE);
        cadaster_products_fr.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        JSONArray products = app.getCadastreProductList();
        try {
            for (int i = 0; i < products.length(); i++) {
                final JSONObject item = products.getJSONObject(i);
                View row = inflater.inflate(R.layout.row_type_realestate_product, cadaster_products_fr, false);
                ((TextView) row.findViewById(R.id.title_txt)).setText(item.getString("name"));

                TextView price_txt = row.findViewById(R.id.price_txt);
                price_txt.setText(item.getInt("amount") + " " + getResources().getString(R.string.edinits));
                price_txt.setVisibility(View.VISIBLE);

                if (item.has("report_example") && !item.isNull("report_example")) {
                    final String example_url = item.getString("report_example");
                    Button sample_report_btn = row.findViewById(R.id.sample_report_btn);
                    sample_report_btn.setVisibility(View.VISIBLE);
                    sample_report_btn.setOnClickListener(b -> Utilities.showPDF(getActivity(), example_url));
                }

                row.setOnClickListener(r -> confirmPurchase(item));
                cadaster_products_fr.addView(row);
            }
        } catch (JSONException e) {}

        View cadastre_check_fr = getView().findViewById(R.id.cadastre_check_fr);
        LinkedHashMap<String, JSONObject> product_list = app.getMapData("products");
        if (product_list != null && product_list.containsKey(String.valueOf(22))) {
            try {
                JSONObject lawyer = product_list.get(String.valueOf(22));
                ((TextView) getView().findViewById(R.id.cadastre_lawyer_title_txt)).setText(lawyer.getString("name"));
                ((TextView) getView().findViewById(R.id.cadastre_lawyer_price_txt))
                        .setText(lawyer.getInt("amount") + " " + getResources().getString(R.string.edinits));
                cadastre_check_fr.setVisibility(View.VISIBLE);
                cadastre_check_fr.setOnClickListener(c -> {
                    Intent intent = new Intent(getActivity(), RealEstateCheckActivity.class);
                    intent.putExtra("showLawyerCheck", true);
                    startActivity(intent);
                });
            } catch (JSONException e) {}
        }
    }

    /** Reports are bought by a signed-in user only, after a confirmation naming the report and its price. */
    private void confirmPurchase(final JSONObject item) {
        if (!SharedData.isLoggedIn) {
            Utilities.openLoginPage(getActivity());
            return;
        }
        try {
            String message = getResources().getString(R.string.you_are_paying_for_report) + ": " + item.getString("name")
                    + " (" + eni + "), " + item.getInt("amount") + " " + getResources().getString(R.string.edinits);
            final int product_id = item.getInt("id");
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.pay_eni))
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.buy_realty_report), (d, w) -> purchase(product_id))
                    .setNegativeButton(getResources().getString(R.string.cancel), null)
                    .show();
        } catch (JSONException e) {}
    }

    private void purchase(int product_id) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", eni);
            body.put("product_id", product_id);
        } catch (JSONException e) {}

        progressDialog.show();
        ApiRestClient.postJsonBody("/report/purchase", body, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (!isAdded()) return;
                progressDialog.hide();
                if (response != null && "success".equals(response.optString("outcome"))) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getResources().getString(R.string.thank_you_report_bought_and_my_reports))
                            .setPositiveButton(getResources().getString(R.string.watch_report),
                                    (d, w) -> startActivity(new Intent(getActivity(), MyRealtyReportsActivity.class)))
                            .setNegativeButton("OK", null)
                            .show();
                } else {
                    showError(response);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (!isAdded()) return;
                progressDialog.hide();
                Utilities.showDialog(getActivity(), getResources().getString(R.string.error_message_try_again));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                if (!isAdded()) return;
                progressDialog.hide();
                showError(response);
            }
        });
    }

    /** The server's user_message; the low-balance code 150004 offers to fill the balance. */
    private void showError(JSONObject response) {
        JSONObject data = response == null ? null : response.optJSONObject("data");
        if (data == null) {
            Utilities.showDialog(getActivity(), getResources().getString(R.string.error_message_try_again));
            return;
        }
        String message = data.has("user_message") ? data.optString("user_message") : getResources().getString(R.string.error_message);
        if (data.optInt("code") == 150004) {
            Utilities.showFillBalanceDialog(getActivity(), message);
        } else {
            Utilities.showDialog(getActivity(), message);
        }
    }
}
