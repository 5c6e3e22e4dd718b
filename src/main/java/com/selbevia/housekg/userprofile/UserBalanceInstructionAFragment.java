package com.selbevia.housekg.userprofile;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selbevia.housekg.R;
import com.selbevia.housekg.common.Utilities;

/**
 * The text page of a payment instruction: the instructions and the user's account number
 * (the user id) to pay to, which the copy action puts on the clipboard.
 */
public class UserBalanceInstructionAFragment extends Fragment {

    private String instructions;
    private String userId;

    /**
     * Used when the framework restores the page; the text and number come back from the arguments.
     */
    public UserBalanceInstructionAFragment() {
    }

    public UserBalanceInstructionAFragment(String instructions, String userId) {
        Bundle args = new Bundle();
        args.putString("instructions", instructions);
        args.putString("userId", userId);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_balance_instruction_a, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        instructions = requireArguments().getString("instructions");
        userId = requireArguments().getString("userId");
        TextView order_number_lb = v.findViewById(R.id.order_number_lb);
        if (order_number_lb != null && userId != null)
            order_number_lb.setText(getResources().getString(R.string.your_account_number) + " " + userId);
        TextView desc_txt = v.findViewById(R.id.desc_txt);
        if (desc_txt != null && instructions != null)
            desc_txt.setText(Html.fromHtml(instructions));
        // The account number is what the user types in at the terminal or bank: it is copied as
        // it stands.
        View copy_action_lt = v.findViewById(R.id.copy_action_lt);
        if (copy_action_lt != null && userId != null)
            copy_action_lt.setOnClickListener(view -> Utilities.copyToClipboard(getActivity(), userId,
                    getResources().getString(R.string.number_copied)));
    }
}
