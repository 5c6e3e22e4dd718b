/*
 * Backs a RecyclerView for picking from a JSON array of objects with "id" and "name": one item
 * through radio rows, or several through checkbox rows when itemObj.inputType is 2. The full list
 * stays in dataset, while filteredDataset holds the rows shown. The Filter replaces
 * filteredDataset and keeps the query in searchText. Row clicks go to the OnItemClicked listener,
 * which must be set with setOnClick before any click. Binding uses itemObj.selectedIndex for the
 * radio mark and selectedData for checked boxes.
 */
package com.selbevia.housekg.helpers.bottomsheet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.ItemObj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomSheetCustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private JSONArray dataset;
    /**
     * These are the rows shown, and every RecyclerView position indexes this array. It is the same
     * object as dataset until a non-empty query is published.
     */
    private JSONArray filteredDataset;
    private ItemObj itemObj;
    /**
     * These are the entries already checked, matched by int "id" when checkbox rows bind. It may
     * be null.
     */
    private JSONArray selectedData;
    private Activity context;
    private OnItemClicked onClick;
    /**
     * This is the last published query. While it is non-empty, the radio mark at selectedIndex is
     * not drawn.
     */
    private String searchText = "";

    public BottomSheetCustomAdapter(Activity context,  JSONArray dataset, ItemObj itemObj, JSONArray selectedData) {
        this.context = context;
        this.itemObj = itemObj;
        this.selectedData = selectedData;
        this.dataset = dataset;
        this.filteredDataset = dataset;
    }

    /**
     * Replaces both lists, so any filter result is dropped, but searchText keeps its last value.
     */
    public void setData(JSONArray dataset){
        this.dataset = dataset;
        this.filteredDataset = dataset;
        notifyDataSetChanged();
    }
    public class RadioAdHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private RadioButton radioButton;

        public RadioAdHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            radioButton = itemView.findViewById(R.id.radioButton);

            itemView.setOnClickListener(v -> {
                try {
                    int pos =  getAdapterPosition();
                    JSONObject object = (JSONObject) filteredDataset.get(pos);
                    radioButton.setChecked(true);

                    // pos is the position in the filtered list. The listener instead receives the
                    // index Utilities.getPositionIndex returns for this row's "id" in the full
                    // dataset.
                    int originalIndex = Utilities.getPositionIndex(dataset, object.getString("id"));
                    onClick.onItemClick(originalIndex, object, radioButton);
                } catch (JSONException e) {
                }
            });
        }
    }

    public class CheckboxAdHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkBox;
        private boolean binding;

        public CheckboxAdHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            checkBox = itemView.findViewById(R.id.checkBox);

            // A tap anywhere on the row toggles the box, which fires the change listener below.
            itemView.setOnClickListener(v -> checkBox.toggle());

            // This listener stays attached while binding; the binding flag makes it ignore the
            // setChecked calls made from onBindViewHolder.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (binding)
                    return;
                try {
                    int pos =  getAdapterPosition();
                    JSONObject object = (JSONObject) filteredDataset.get(pos);
                    JSONObject statusObject = new JSONObject();
                    statusObject.put("status", buttonView.isChecked());
                    statusObject.put("id", object.getString("id"));
                    statusObject.put("name", object.getString("name"));
                    // Unlike radio rows, this reports pos, the position in the filtered list. It
                    // sends a new object holding "status" (the new checked state), "id" and "name"
                    // rather than the row object itself.
                    onClick.onItemClick(pos, statusObject, checkBox);
                } catch (JSONException e) {
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return filteredDataset.length();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one view type, taken from itemObj.inputType. With no itemObj the type is
        // 0, which gives radio rows.
        if (itemObj != null )
            return itemObj.inputType;
        return 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();
                JSONArray result;

                if (charString.isEmpty()) {
                    result = dataset;  // Show all if query is empty
                } else {
                    JSONArray filteredList = new JSONArray();

                    // An entry that is not an object or lacks "name" throws, and the empty catch
                    // skips it, so it never appears in a filtered result.
                    for (int i = 0; i < dataset.length(); i++) {
                        try {
                            JSONObject object = dataset.getJSONObject(i);
                            String name = object.getString("name");

                            // Case-insensitive match on name
                            if (name.toLowerCase().contains(charString.toLowerCase()) ){
                                // For example, the query "BI" keeps a row named "Bishkek", because
                                // both sides are lowercased to "bi" and "bishkek".
                                filteredList.put(object);
                            }
                        } catch (JSONException e) {
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }


            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null constraint counts as an empty query.
                searchText = constraint == null ? "" : constraint.toString();
                filteredDataset = (JSONArray) results.values;
                notifyDataSetChanged();
            }
        };
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v ;
        // Only type 2 produces checkbox rows; every other value, including 0, uses the radio
        // layout.
        if (viewType != 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_radio, parent, false);
            return new RadioAdHolder(v);
        }
        else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checkbox, parent, false);
            return new CheckboxAdHolder(v);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Without itemObj, rows keep whatever the layout or an earlier binding left in them.
        if (itemObj == null)
            return;
        try {
            JSONObject object = (JSONObject) filteredDataset.get(position);
            if (itemObj.inputType != 2) {
                ((RadioAdHolder)holder).title_txt.setText(object.getString("name"));
                ((RadioAdHolder)holder).radioButton.setChecked(false);
                // Each radio row is cleared first because holders are reused. selectedIndex is
                // compared with the shown position, which equals the full-list index only while no
                // query is active; hence the searchText check below.
                if (itemObj.selectedIndex == position)  {
                    // itemObj.obj holds the radio button last clicked. After recycling it may
                    // belong to another row, so it is unchecked before this row is marked.
                    RadioButton button = (RadioButton)itemObj.obj;
                    if (button != null)
                        button.setChecked(false);
                    if (searchText.isEmpty())
                        ((RadioAdHolder)holder).radioButton.setChecked(true);
                }
            }
            else  {
                CheckBox box = ((CheckboxAdHolder)holder).checkBox;
                ((CheckboxAdHolder)holder).title_txt.setText(object.getString("name"));
                ((CheckboxAdHolder)holder).binding = true;
                // The box is reset before matching so a recycled box does not keep another row's
                // state.
                box.setChecked(false);
                // Ids are compared as ints. For example, a row with "id" "7" matches a selected
                // entry with "id" 7, because getInt also parses numeric strings.
                int id = object.getInt("id");
                if (selectedData != null )
                    for(int i = 0; i < selectedData.length(); i++){
                        if (id == selectedData.getJSONObject(i).getInt("id")) {
                            box.setChecked(true);
                        }
                    }
            }
        } catch (JSONException e) {
        } finally {
            // This runs even after a JSON error, so the box's listener is never left muted.
            if (holder instanceof CheckboxAdHolder)
                ((CheckboxAdHolder) holder).binding = false;
        }
    }

    public interface OnItemClicked {
        void onItemClick(int position, JSONObject object, RadioButton radioButton);
        void onItemClick(int position, JSONObject object, CheckBox checkBox);
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
