/*
 * Shows a list of choices in a bottom sheet dialog, backed by BottomSheetCustomAdapter and
 * answering its clicks itself. A radio choice goes straight to the CallbackClass. Checkbox changes
 * only edit a private copy of the selected entries, parsed from itemObj.selectedData and shared
 * with the adapter, until the done button writes it back and reports. Typing in the search field
 * runs the adapter's filter, and lists longer than twenty rows open fully expanded with the search
 * field shown. setCallback must be called before the user can pick anything.
 */
package com.selbevia.housekg.common;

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
import com.selbevia.housekg.models.ItemObj;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomSheetCustomFragment extends BottomSheetDialogFragment implements BottomSheetCustomAdapter.OnItemClicked {
    private Activity context;
    private View rootView;
    private ItemObj itemObj;
    private TextView title_txt;
    private RecyclerView recyclerView;
    private BottomSheetCustomAdapter adapter;
    private SearchView searchView;
    private JSONArray selectedData;
    /**
     * Used when the framework restores a shown sheet. Its item, list and callback are not
     * restored, so onCreate closes it.
     */
    public BottomSheetCustomFragment() {
        this(new ItemObj("", "", 0, "", false, false, -1), new JSONArray(), null);
    }
    /**
     * The adapter is built here, before any view exists, so setData and the click callbacks can
     * reach it. selectedData is passed by reference, so entries added or removed in onItemClick
     * decide which boxes the adapter checks on rebind.
     */
    public BottomSheetCustomFragment(ItemObj itemObj, JSONArray dataset, Activity context) {
        super();
        this.itemObj = itemObj;
        this.context = context;
        try {
            this.selectedData = itemObj.selectedData != null ? new JSONArray(itemObj.selectedData) : new JSONArray();
        } catch (JSONException e) {
        }
        adapter = new BottomSheetCustomAdapter( this.context,dataset,this.itemObj,this.selectedData);
        adapter.setOnClick(this);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // setStyle has to run before the dialog is created, which for a DialogFragment happens
            // after onCreate.
            setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
        if (context == null) dismiss();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bottom_sheet_custom, container, false);
        searchView = rootView.findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);
        recyclerView = rootView.findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager lm = new LinearLayoutManager(context);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
        lm.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(adapter);
        title_txt = rootView.findViewById(R.id.title_txt);
        title_txt.setText(itemObj.hint);

        ImageButton close_btn = rootView.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Only multi-choice lists get the done button, since radio choices are reported as soon as
        // they are tapped.
        if(itemObj.inputType == 2) {
            ImageButton done_btn = rootView.findViewById(R.id.done_btn);
            done_btn.setVisibility(View.VISIBLE);
            done_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                done();
                }
            });
        }
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        // Create a listener for the searchView
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                adapter.getFilter().filter(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering runs on every keystroke as well as on submit; returning false leaves
                // the SearchView's default handling in place.
                adapter.getFilter().filter(s);
                return false;
            }
        });
        return rootView;
    }

    /**
     * Needs onCreateView to have run, since title_txt is only set there; the adapter keeps the
     * ItemObj it was built with.
     */
    public void setData(JSONArray dataset, ItemObj itemObj){
        this.itemObj = itemObj;
        this.title_txt.setText(itemObj.hint);
        this.adapter.setData(dataset);
        this.adapter.notifyDataSetChanged();
    }

    public interface CallbackClass {
        public void bottomSheetItemClicked(ItemObj obj, int position ,JSONObject item);
    }
    private CallbackClass callback;
    public void setCallback(CallbackClass callback) {
        this.callback = callback;
    }
    @Override
    public void onItemClick(int position, JSONObject obj, RadioButton button) {
        // Storing the tapped button lets the adapter uncheck it when another row is chosen and
        // rows rebind.
        itemObj.obj= button;
        callback.bottomSheetItemClicked(itemObj,position,obj);
    }

    @Override
    public void onItemClick(int position, JSONObject obj, CheckBox button) {
        try {
            // A checked entry is appended only if not already present, and an unchecked one is
            // removed at the index getIndexInJsonArray returns, a negative index meaning it was
            // absent. Nothing reaches the callback until done runs.
            if(obj.getBoolean("status")) {
                if(!Utilities.isContainJsonObj(obj,this.selectedData)){
                    this.selectedData.put(obj);
                }
            }else{
                int p = Utilities.getIndexInJsonArray(obj, this.selectedData);
                if(p >= 0) {
                    this.selectedData.remove(p);
                }
            }
        }catch (JSONException e) {
        }
    }

    private void done(){
        // The choices travel back as a JSON string on the ItemObj, reported with its
        // adapterPosition and an empty object, since no single row was picked.
        this.itemObj.selectedData = this.selectedData.toString();
        callback.bottomSheetItemClicked(this.itemObj,this.itemObj.adapterPosition,new JSONObject());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Counts rows after any filter. With 21 rows the sheet opens expanded to full height and
        // skips the collapsed state; with 20 it keeps its default size and the search field is not
        // made visible here.
        if (adapter.getItemCount() > 20) {
            searchView.setVisibility(View.VISIBLE);
            View parent = (View) ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet);
            if (parent != null) {
                BottomSheetBehavior.from(parent).setState(BottomSheetBehavior.STATE_EXPANDED);
                BottomSheetBehavior.from(parent).setSkipCollapsed(true);
                ViewGroup.LayoutParams params = parent.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                parent.setLayoutParams(params);
            }
            // let the dialog window extend outside the screen bounds
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

}
