/*
 * Shows a titled single-choice list built from the "name" of each object in a JSON array string
 * passed as the "list" argument, with the "position" argument checked at the start. Tapping an
 * item reports its index to the host activity through AlertPositiveListener and closes the dialog.
 * onAttach enforces that the activity implements the listener and otherwise throws a
 * ClassCastException naming the activity. Arguments must be set before the dialog is shown.
 */
package com.selbevia.housekg.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertDialogRadio extends DialogFragment {
    /**
     * Kept so the item click lambda can dismiss the dialog it belongs to.
     */
    AlertDialog curDialog;
    AlertPositiveListener alertPositiveListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            alertPositiveListener = (AlertPositiveListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement AlertPositiveListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // getInt returns 0 for a missing "position", so the first item is then checked.
        int position = bundle.getInt("position");
        String title = bundle.getString("title");

        String jsonStr = bundle.getString("list");
        String[] list = null;
        try {
            JSONArray itemsArray = new JSONArray(jsonStr);
            list = new String[itemsArray.length()];
            for (int i = 0; i < itemsArray.length(); i ++) {
                JSONObject object = (JSONObject) itemsArray.get(i);
                list[i] = object.getString("name");
            }
        } catch (JSONException ignored) { }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        // The reported index follows the JSON array order, so tapping the third name reports 2.
        // Picking an item both confirms and closes the dialog.
        builder.setSingleChoiceItems(list, position, (dialog, which) -> {
            alertPositiveListener.onPositiveClick(which);
            curDialog.dismiss();
        });
        curDialog = builder.create();
        return curDialog;
    }

    public interface AlertPositiveListener {
        void onPositiveClick(int position);
    }
}
