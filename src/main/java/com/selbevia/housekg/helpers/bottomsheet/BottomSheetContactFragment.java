/*
 * Shows a bottom sheet built from the contact layout, hands the newly inflated root view to the
 * caller's callback so the caller can fill it, and then writes the "title" argument into the title
 * text. A sheet created without a callback closes itself in onCreate.
 */
package com.selbevia.housekg.helpers.bottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbevia.housekg.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BottomSheetContactFragment extends BottomSheetDialogFragment {

    public interface CallbackClass{
        void bottomSheetDone(View v);
    }
    private CallbackClass callback;
    private  View rootView;
    /**
     * Used when the framework restores a shown sheet. The caller's callback is not restored, so
     * onCreate closes it.
     */
    public BottomSheetContactFragment() {
    }
    public BottomSheetContactFragment(CallbackClass callback){
        this.callback = callback;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) dismiss();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView =  inflater.inflate(R.layout.fragment_contact_bottom_sheet_dialog, container, false);
        // The callback runs before the title is set, so any text it puts in title_txt is
        // overwritten. The arguments must carry a "title" string.
        if (callback != null) callback.bottomSheetDone(rootView);
        String name = getArguments().getString("title");
        ((TextView)rootView.findViewById(R.id.title_txt)).setText(name);
        return rootView;
    }
}
