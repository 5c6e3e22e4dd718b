package com.selbevia.housekg.realtycheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selbevia.housekg.R;

/**
 * The result of a real estate check for the code (ENI) entered on RealEstateCheckActivity.
 */
public class RealEstateCheckResultsFragment extends Fragment {
    private static final String ARG_ENI = "eni";
    private static final String ARG_PARAM2 = "param2";

    private String eni;
    private String param2;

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
        TextView address_res_txt = v.findViewById(R.id.address_res_txt);
        if (address_res_txt != null && eni != null)
            address_res_txt.setText(eni);
    }
}
