/*
 * Feeds a RecyclerView with rows built from a JSONArray of objects that carry "name" and "id".
 * Rows are single-choice radio rows, or multi-choice checkbox rows when the ItemObj's inputType is
 * 2. The full list in dataset is kept apart from filteredDataset, which the Filter replaces on
 * each query and which every count, bind and click reads. Radio rows take their checked state from
 * itemObj.selectedIndex and the last checked button in itemObj.obj. Checkbox rows take theirs from
 * the shared selectedData array. User choices reach the OnItemClicked listener, which setOnClick
 * must install before any row is tapped.
 */
package com.selbevia.housekg.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.models.ItemObj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomSheetCustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private Activity context;
    private JSONArray dataset;
    private JSONArray filteredDataset;
    private ItemObj itemObj;
    private JSONArray selectedData;
    private OnItemClicked onClick;

    /**
     * filteredDataset starts out pointing at the same array as dataset, so every row shows until a
     * filter runs. selectedData is held by reference, so changes the caller makes to that array
     * show up when rows rebind.
     */
    public BottomSheetCustomAdapter(Activity context, JSONArray dataset, ItemObj itemObj, JSONArray selectedData) {
        this.context = context;
        this.itemObj = itemObj;
        this.selectedData = selectedData;
        this.dataset = dataset;
        this.filteredDataset = dataset;
    }

    /**
     * Replaces only the source list that filtering and the radio position lookup read; the visible
     * rows keep coming from filteredDataset until the next filter result is published.
     */
    public void setData(JSONArray adArray){
        this.dataset = adArray;
    }
    @Override
    public int getItemCount() {
        return filteredDataset.length();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the ItemObj's inputType, so onCreateViewHolder picks checkbox rows for
        // 2 and radio rows for any other value, including the 0 returned when there is no ItemObj.
        if(itemObj != null){
            return itemObj.inputType;
        }
        return 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                JSONArray result;
                // An empty query hands back dataset itself, restoring the full list.
                if (charString.isEmpty()) {
                    result = dataset;
                } else {
                    //this is our filtered data array
                    JSONArray filteredList = new JSONArray();
                    for(int i=0;i<dataset.length();i++){
                        try {
                            JSONObject obj = dataset.getJSONObject(i);
                            //match the item name case-insensitively
                            String single = obj.getString("name");
                            // Both sides are lowercased, so the query "ap" matches a name "Apple";
                            // entries that are not objects or lack "name" throw and are skipped by
                            // the empty catch below.
                            if(single.toLowerCase().contains(charString.toLowerCase())){
                                filteredList.put(obj);
                            }
                        } catch (JSONException e) {
                            //if this happens, there's an error parsing your JsonArray into Json objects, this can be ignored
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the main thread per the Filter contract; swapping filteredDataset and
                // redrawing every row is what makes the new matches appear.
                filteredDataset = (JSONArray) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if(viewType != 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_radio, parent, false);
            return new RadioAdHolder(view);
        }else{
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checkbox, parent, false);
            return new CheckboxAdHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder,  final int position) {
        if(itemObj != null){
            try {

                JSONObject obj = (JSONObject) this.filteredDataset.get(position);
                // Rows are recycled, so each bind first clears the check state. Only the row whose
                // filtered position equals selectedIndex is checked again, after the button
                // remembered in itemObj.obj is unchecked so the earlier choice does not stay
                // checked.
                if(itemObj.inputType != 2){
                    ((RadioAdHolder)holder).title_txt.setText(obj.getString("name"));
                    ((RadioAdHolder)holder).radioButton.setChecked(false);
                    if(itemObj.selectedIndex == position){
                        RadioButton r = ((RadioButton)itemObj.obj);
                        if(r != null) {
                            r.setChecked(false);
                        }
                        RadioButton  radioButton = ((RadioAdHolder)holder).radioButton;
                        radioButton.setChecked(true);
                    }
                }else{
                   CheckBox checkBox = ((CheckboxAdHolder)holder).checkBox;
                    ((CheckboxAdHolder)holder).title_txt.setText(obj.getString("name"));
                    ((CheckboxAdHolder)holder).binding = true;
                    checkBox.setChecked(false);
                    // A row is checked when any entry in selectedData has the same integer "id",
                    // so id 7 is checked if selectedData holds {"id":7}; a stored id of "7" as a
                    // string also matches, since getInt converts numeric strings.
                    int id = obj.getInt("id");
                    if(selectedData != null) {
                        for (int i = 0; i < selectedData.length(); i++) {
                            int iid = selectedData.getJSONObject(i).getInt("id");
                            if(id ==iid){
                                checkBox.setChecked(true);
                            }
                        }
                    }
                    ((CheckboxAdHolder)holder).binding = false;
                }
            } catch (JSONException e) {
                // Clearing the flag on failure keeps later user toggles on this recycled row
                // reaching the listener.
                if(holder instanceof CheckboxAdHolder){
                    ((CheckboxAdHolder)holder).binding = false;
                }
            }

        }
    }

    /**
     * Holds a checkbox row; a tap anywhere on the row toggles the box, which goes through the same
     * change listener as a tap on the box itself.
     */
    public class CheckboxAdHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkBox;
        private boolean binding;

        public CheckboxAdHolder(@NonNull View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            checkBox = itemView.findViewById(R.id.checkBox);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.toggle();
                }
            });
            // Changes made by setChecked while the row is being bound are ignored by the listener.
            this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (binding) {
                        return;
                    }
                    try {
                       // If the row has left the adapter this is NO_POSITION (-1), so
                       // JSONArray.get throws a JSONException that the empty catch swallows and
                       // nothing is reported.
                       int pos = getAdapterPosition();
                        JSONObject jobj = (JSONObject) BottomSheetCustomAdapter.this.filteredDataset.get(pos);
                        // A new object is built instead of passing the row's own, carrying the new
                        // checked state as "status" with "id" and "name" read as strings.
                        JSONObject object = new JSONObject();
                        object.put("status", buttonView.isChecked());
                        object.put("id", jobj.getString("id"));
                        object.put("name", jobj.getString("name"));
                        onClick.onItemClick(pos, object,checkBox);
                    } catch (JSONException e) {

                    }
                }
            });
        }
    }
    public class RadioAdHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private RadioButton radioButton;

        public RadioAdHolder(@NonNull View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            this.radioButton = itemView.findViewById(R.id.radioButton);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int position = getAdapterPosition();
                        JSONObject obj = (JSONObject) BottomSheetCustomAdapter.this.filteredDataset.get(position);
                        // The button is checked at once; unchecking the previous choice is left to
                        // onBindViewHolder, which reads the button the listener stores in
                        // itemObj.obj.
                        radioButton.setChecked(true);
                        // The reported position is not the filtered row index but what
                        // Utilities.getPositionIndex returns for the unfiltered dataset and this
                        // item's "id". The listener therefore gets a value tied to the full list
                        // rather than to the search result.
                        position = Utilities.getPositionIndex(BottomSheetCustomAdapter.this.dataset, obj.getString("id"));
                        onClick.onItemClick(position,obj,radioButton);
                    } catch (JSONException e) {

                    }
                }
            });

        }
    }

    /**
     * Two overloads let one listener tell a radio choice, which is passed the row's source object,
     * from a checkbox change, which is passed the built status object.
     */
    public interface OnItemClicked {
        void onItemClick(int position, JSONObject obj, RadioButton button);
        void onItemClick(int position, JSONObject obj, CheckBox checkBox);
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
