/*
 * Fills a vertical container with up to three product rows taken from a map of JSON product
 * objects. onCreateView inflates the layout and keeps the container, and showProducts must run
 * after that because it writes into that container. Each row shows the item's name and its amount
 * followed by the edinits string. It can also show a button that opens the item's report_example
 * address as a PDF. Tapping a row opens RealEstateCheckActivity unless the host activity already
 * is that class.
 */
package com.selbevia.housekg.realtycheck;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selbevia.housekg.R;
import com.selbevia.housekg.common.Utilities;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CadastreProductsFragment extends Fragment {

    /**
     * The container that showProducts clears and refills. It stays null until onCreateView runs,
     * so calling showProducts earlier throws NullPointerException, which the JSONException catch
     * does not handle.
     */
    private LinearLayout product_wrapper_lt;

    public CadastreProductsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CadastreProductsFragment.
     */
    public static CadastreProductsFragment newInstance() {
        return new CadastreProductsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_cadastre_products, container, false);

        product_wrapper_lt = view.findViewById(R.id.product_wrapper_lt);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Looks only at the keys "31", "32" and "33", in that fixed order, so the map's own order does
     * not decide row order and other keys are ignored. A JSONException, such as a missing name or
     * amount, ends the whole method and leaves the rows added so far in place. For example, a map
     * with only "33" and "32" gives two rows, "32" then "33", and only the second is padded.
     */
    public void showProducts(LinkedHashMap<String, JSONObject> products, boolean showExampleButton) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Counts the rows already added, so that top spacing goes only to rows that have a row
        // above them.
        int row_count = 0;

        try {
            // Clearing first means a repeated call replaces the rows instead of adding duplicates.
            product_wrapper_lt.removeAllViews();

            View row;

            if (products.containsKey(String.valueOf(31))) {
                JSONObject item = products.get(String.valueOf(31));

                // With a null parent the row is not attached here; addView below attaches it.
                row = inflater.inflate(R.layout.row_type_realestate_product, null, true);
                ((TextView) row.findViewById(R.id.title_txt)).setText(item.getString("name"));

                // getInt throws JSONException when amount is missing or not numeric, which also
                // stops any later rows.
                int price = item.getInt("amount");
                TextView price_txt = row.findViewById(R.id.price_txt);
                price_txt.setText(price + " " + getResources().getString(R.string.edinits));
                price_txt.setVisibility(View.VISIBLE);

                // report_example is read only when the button will be shown, so callers passing
                // false need no such field.
                if (showExampleButton) {
                    final String example_url = item.getString("report_example");
                    Button sample_report_btn = row.findViewById(R.id.sample_report_btn);
                    sample_report_btn.setVisibility(View.VISIBLE);
                    sample_report_btn.setOnClickListener(v -> Utilities.showPDF(getActivity(), example_url));
                }

                row.setOnClickListener(v -> {
                    // Inside RealEstateCheckActivity the tap does nothing, so that screen does not
                    // stack another copy of itself.
                    if (getActivity().getClass() != RealEstateCheckActivity.class) {
                        Intent intent = new Intent(getContext(), RealEstateCheckActivity.class);
                        startActivity(intent);
                    }
                });

                product_wrapper_lt.addView(row);
                ++row_count;
            }


            if (products.containsKey(String.valueOf(32))) {
                JSONObject item = products.get(String.valueOf(32));

                row = inflater.inflate(R.layout.row_type_realestate_product, null, true);
                ((TextView) row.findViewById(R.id.title_txt)).setText(item.getString("name"));

                int price = item.getInt("amount");
                TextView price_txt = row.findViewById(R.id.price_txt);
                price_txt.setText(price + " " + getResources().getString(R.string.edinits));
                price_txt.setVisibility(View.VISIBLE);

                if (showExampleButton) {
                    final String example_url = item.getString("report_example");
                    Button sample_report_btn = row.findViewById(R.id.sample_report_btn);
                    sample_report_btn.setVisibility(View.VISIBLE);
                    sample_report_btn.setOnClickListener(v -> Utilities.showPDF(getActivity(), example_url));
                }

                // Adds 10 dp of top padding only when an earlier row exists. For example, if "31"
                // is absent, this row comes first and gets no padding.
                if (row_count > 0) {
                    row.setPadding(0, Utilities.dpToPx(getActivity(), 10), 0, 0);
                }

                row.setOnClickListener(v -> {
                    if (getActivity().getClass() != RealEstateCheckActivity.class) {
                        Intent intent = new Intent(getContext(), RealEstateCheckActivity.class);
                        startActivity(intent);
                    }
                });

                product_wrapper_lt.addView(row);
                ++row_count;
            }



            if (products.containsKey(String.valueOf(33))) {
                JSONObject item = products.get(String.valueOf(33));

                row = inflater.inflate(R.layout.row_type_realestate_product, null, true);
                ((TextView) row.findViewById(R.id.title_txt)).setText(item.getString("name"));

                int price = item.getInt("amount");
                TextView price_txt = row.findViewById(R.id.price_txt);
                price_txt.setText(price + " " + getResources().getString(R.string.edinits));
                price_txt.setVisibility(View.VISIBLE);

                final Button sample_report_btn = row.findViewById(R.id.sample_report_btn);
                if (showExampleButton) {
                    final String example_url = item.getString("report_example");
                    sample_report_btn.setVisibility(View.VISIBLE);
                    sample_report_btn.setOnClickListener(v -> Utilities.showPDF(getActivity(), example_url));
                }

                if (row_count > 0) {
                    row.setPadding(0, Utilities.dpToPx(getActivity(), 10), 0, 0);
                }

                row.setOnClickListener(v -> {
                    if (getActivity().getClass() != RealEstateCheckActivity.class) {
                        Intent intent = new Intent(getContext(), RealEstateCheckActivity.class);
                        startActivity(intent);
                    }
                });

                // This is the last possible row, so the counter is not read again.
                product_wrapper_lt.addView(row);
            }

        } catch (JSONException e) {}


    }
}
