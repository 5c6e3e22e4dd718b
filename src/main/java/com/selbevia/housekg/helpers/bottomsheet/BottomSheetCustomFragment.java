/*
 * Hosts BottomSheetCustomAdapter in a bottom sheet and turns its row clicks into CallbackClass
 * calls. A radio pick is forwarded at once, with the clicked button stored in itemObj.obj.
 * Checkbox changes only edit a working copy of itemObj.selectedData, which the done button writes
 * back and reports. The search field filters the adapter on every keystroke, and lists of more
 * than 20 rows open fully expanded with search shown. setCallback must be called before the user
 * can click.
 */
package com.selbevia.housekg.helpers.bottomsheet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.ItemObj;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomSheetCustomFragment extends BottomSheetDialogFragment  implements BottomSheetCustomAdapter.OnItemClicked{
    public interface CallbackClass{
        void bottomSheetItemClicked(ItemObj itemObj, int pos, JSONObject object);
    }
    private ItemObj itemObj;
    private Activity context ;
    private View rootView;
    private SearchView searchView;
    private CallbackClass callback;
    private TextView title_txt;
    private RecyclerView recyclerView;
    private BottomSheetCustomAdapter adapter;
    private JSONArray selectedData;
    /**
     * Used when the framework restores a shown sheet. Its item, list and callback are not
     * restored, so onCreate closes it.
     */
    public BottomSheetCustomFragment() {
        // The null context is what makes onCreate dismiss this instance.
        this(new ItemObj("", "", 0, "", false, false, -1), new JSONArray(), null);
    }

    public BottomSheetCustomFragment(ItemObj itemObj, JSONArray dataset,  Activity context)  {
        this.itemObj = itemObj;
        this.context = context;
        try {
            // This is a working copy parsed from the JSON string, and itemObj.selectedData itself
            // changes only in done(). If the string does not parse, selectedData stays null.
            this.selectedData = itemObj.selectedData != null ? new JSONArray(itemObj.selectedData) : new JSONArray();
        } catch (JSONException e) {
        }
        // The adapter reads this same array when binding, so checkbox edits show up on rows that
        // are bound again.
        adapter = new BottomSheetCustomAdapter(this.context,dataset, itemObj, selectedData);
        adapter.setOnClick(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which happens after onCreate.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
        if (context == null) dismiss();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView =  inflater.inflate(R.layout.fragment_bottom_sheet_custom, container, false);

        searchView = rootView.findViewById(R.id.searchView);
        // The search view is shown with its text field open rather than as an icon.
        searchView.setIconifiedByDefault(false);

        recyclerView = rootView.findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        DividerItemDecoration mDividerItemDecoration;
        mDividerItemDecoration  = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(mDividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        title_txt = rootView.findViewById(R.id.title_txt);
        title_txt.setText(itemObj.hint);
        ImageButton close_btn = rootView.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(v-> dismiss());
        // Only checkbox lists (inputType 2) get a done button; radio picks report straight from
        // onItemClick.
        if ( itemObj.inputType == 2) {
            ImageButton done_btn = rootView.findViewById(R.id.done_btn);
            done_btn.setVisibility(View.VISIBLE);
            done_btn.setOnClickListener(v -> {
                done();
            });
        }
        searchView.setOnClickListener(view -> {
            searchView.setIconified(false);

        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both a submit and each text change refilter the list. Returning false leaves
                // SearchView's default handling in place.
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        return rootView;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(JSONArray dataset, ItemObj itemObj )  {
        this.itemObj = itemObj;
        title_txt.setText(itemObj.hint);
        adapter.setData(dataset);
        adapter.notifyDataSetChanged();
    }
    public void setCallback(CallbackClass callback){
        this.callback = callback;
    }

    @Override
    public void onItemClick(int position, JSONObject object, RadioButton radioButton) {
        // Storing the button lets the adapter uncheck it when the selected row is bound again. The
        // position here is the full-dataset index the adapter computed.
        itemObj.obj = radioButton;
        callback.bottomSheetItemClicked(itemObj, position,  object);
    }

    @Override
    public void onItemClick(int position, JSONObject object, CheckBox checkBox) {
        try {
            // This keeps selectedData free of duplicates. A check adds the status object only if
            // it is not already contained. An uncheck removes the entry at the index
            // Utilities.getIndexInJsonArray finds, and a negative index is ignored. No callback
            // fires here.
            if (object.getBoolean("status")){
                if (!(Utilities.isContainJsonObj(object, selectedData)))
                    selectedData.put(object);
            }
            else{
                int index = Utilities.getIndexInJsonArray(object, selectedData);
                if (index >= 0)  {
                    selectedData.remove(index);
                }
            }
        }
        catch(JSONException e){
        }
    }

    private void done(){
        // Writes the whole set back as a JSON string of the status objects. It reports it with
        // itemObj.adapterPosition and an empty object instead of a row.
        itemObj.selectedData = selectedData.toString();
        callback.bottomSheetItemClicked(itemObj, itemObj.adapterPosition, new JSONObject());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Long lists get a search field and a full-height expanded sheet
        if (this.adapter.getItemCount() > 20)   {
            searchView.setVisibility(View.VISIBLE);
            // design_bottom_sheet is the Material container that holds the sheet content, and its
            // behavior controls the sheet's state.
            View bottomSheet = ((BottomSheetDialog)getDialog()).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                // Skipping the collapsed state means dragging down hides the sheet instead of
                // stopping at the peek height.
                BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);

                ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                bottomSheet.setLayoutParams(params);
            }
            // This lets the dialog window extend past the screen's usual bounds, such as under the
            // system bars.
            getDialog().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    );

        }
    }
}
