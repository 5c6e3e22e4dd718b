/*
 * Feeds a RecyclerView with form rows taken from an insertion-ordered map of ItemObj. Each item's
 * integer type picks a layout and holder, and its title, hint and dataStr fill the widgets.
 * Adapter positions index into filteredList, which starts as the same map as list; the Filter
 * replaces it with a subset matched on title. Taps and edits inside a row write back into the
 * item's dataStr, several types as a small JSON object, and then pass the item to the
 * OnItemClicked callback. Handlers call that callback without a null check, so setOnClick has to
 * run before rows are bound or touched.
 */
package com.selbevia.housekg;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.models.ItemObj;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSearchTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Full, unfiltered source map. The filter always searches this one, and LabelViewHolder maps
     * clicks back to an index in it.
     */
    private LinkedHashMap<String, ItemObj> list;
    /**
     * The map every adapter position refers to. It is the very same object as list until a
     * non-empty filter query runs, so count, view type, binding and click lookups all go through
     * it.
     */
    private LinkedHashMap<String, ItemObj> filteredList;
    private OnItemClicked onClick;
    private Context context;
    private Resources resources;
    /**
     * JSON array of objects with an integer "id". A checked-label row whose own id matches any
     * entry is shown checked.
     */
    private JSONArray selectedData;
    /**
     * Both maps start as one object, and selectedData stays null, so no checked-label row starts
     * checked.
     */
    public ListSearchTableAdapter(Context context,LinkedHashMap<String, ItemObj> data) {
        this.context = context;
        this.list = data;
        this.filteredList = data;
        this.resources = context.getResources();
    }

    /**
     * Same as the two-argument constructor, plus the array of preselected ids that is read when
     * binding checked-label rows.
     */
    public ListSearchTableAdapter(Context context, LinkedHashMap<String, ItemObj> data, JSONArray selectedData) {
        this.context = context;
        this.list = data;
        this.filteredList = data;
        this.selectedData = selectedData;
        this.resources = context.getResources();
    }

    /**
     * Replaces both maps and drops any active filter result, but does not notify the RecyclerView;
     * the caller must trigger a refresh for the new rows to appear.
     */
    public void setData(LinkedHashMap<String, ItemObj> data) {
        this.list = data;
        this.filteredList = data;
    }

    @Override
    public int getItemViewType(int position) {
        ItemObj data = null;
        if (this.filteredList != null) {
            // The map's values are copied to an array to reach the entry at this position in
            // insertion order, so each lookup costs time linear in the map size. The returned type
            // must match a case in both onCreateViewHolder and onBindViewHolder, which use the
            // same numbers.
            data = (ItemObj) this.filteredList.values().toArray()[position];
            if (data != null) {
                return data.type;
            }
        }
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Types 2 and 6 share the select layout and holder, and types 1 and 14 share the input
        // layout but get different holders. Any type not listed here returns null.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_header, parent, false);
                return new HeaderViewHolder(view);
            case 16:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_button, parent, false);
                return new AddUserPhoneHolder(view);
            case 2:
            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_select, parent, false);
                return new SelectViewHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_input, parent, false);
                return new InputViewHolder(view);
            case 14:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_input, parent, false);
                return new PriceViewHolder(view);
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_textarea, parent, false);
                return new DescriptionViewHolder(view);
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_photo, parent, false);
                return new PhotoViewHolder(view);
            case 10:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_map, parent, false);
                return new MapViewHolder(view);
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label, parent, false);
                return new LabelViewHolder(view);
            case 12:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_label, parent, false);
                return new LabelCheckedViewHolder(view);
            case 13:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_header, parent, false);
                return new HeaderCheckedViewHolder(view);
            case 7:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_switch, parent, false);
                return new SwitchViewHolder(view);
            case 11:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_range, parent, false);
                return new RangeViewHolder(view);
            case 8:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_ad_btn, parent, false);
                return new PostAdHolder(view);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // Each case casts the holder to the class onCreateViewHolder made for the same type. It
        // then sets cardView to the card whose margins are adjusted after the switch, or to null
        // to skip that step.
        ItemObj data = (ItemObj) this.filteredList.values().toArray()[position];
        if (data != null) {
            CardView cardView;
            // Side margin for cards in pixels. Cases that set it to 0 draw edge to edge, and
            // rowPosition later scales vertical spacing from it.
            int margin = (int) this.resources.getDimension(R.dimen.margin_s);
            switch (data.type) {
                // Plain header rows get no card and no margin; they are also the rows the filter
                // leaves out.
                case 0:
                    ((HeaderViewHolder) holder).mTitle.setText(data.title);
                    margin = 0;
                    cardView = null;
                    break;
                case 2:
                case 6:
                    SelectViewHolder viewTypeSelect = ((SelectViewHolder) holder);
                    viewTypeSelect.input_txt.setText(data.title);
                    viewTypeSelect.hint_txt.setHint(data.hint);
                    cardView = viewTypeSelect.cardView;
                    viewTypeSelect.input_txt.setEnabled(data.isEnabled);
                    break;
                case 1:
                    InputViewHolder viewTypeInput = ((InputViewHolder) holder);
                    viewTypeInput.hint_txt.setHint(data.hint);
                    cardView = viewTypeInput.cardView;

                    // Setting the text fires InputViewHolder's TextWatcher, which stores the same
                    // text back into dataStr and calls the callback. A null or empty dataStr
                    // clears the field, so a recycled holder does not show a previous row's text.
                    if ((data.dataStr != null) && (!data.dataStr.isEmpty())) {
                        viewTypeInput.title_txt.setText(data.dataStr);
                    } else {
                        viewTypeInput.title_txt.setText("");
                    }
                    break;
                case 14:
                    PriceViewHolder viewTypePrice = ((PriceViewHolder) holder);
                    viewTypePrice.hint_txt.setHint(data.hint);
                    cardView = viewTypePrice.cardView;

                    // A null or empty dataStr leaves the field as it is, so a recycled holder
                    // keeps whatever text it last showed.
                    if ((data.dataStr != null) && (!data.dataStr.isEmpty())) {
                        viewTypePrice.title_txt.setText(data.dataStr);
                    }
                    break;
                case 5:
                    // The title may carry a prefix before a double underscore, and only the second
                    // piece is shown. For "a__b" the label is "b", for "a__b__c" it is still "b",
                    // and a title without the separator is shown whole.
                    String[] strings = data.title.split("__");
                    String title = data.title;
                    if (strings.length > 1) {
                        title = strings[1];
                    }

                    LabelViewHolder viewTypeLabel = ((LabelViewHolder) holder);
                    viewTypeLabel.title_txt.setText(title);
                    cardView = viewTypeLabel.cardView;
                    margin = 0;
                    break;
                case 12:
                    LabelCheckedViewHolder viewTypeCheckedLabel = ((LabelCheckedViewHolder) holder);
                    viewTypeCheckedLabel.title_txt.setText(data.title);
                    cardView = viewTypeCheckedLabel.cardView;
                    margin = 0;

                    CheckBox checkBox = viewTypeCheckedLabel.checkbox_btn;
                    // Raising isBinding makes the checkbox listener return at once, so the
                    // setChecked calls below do not rewrite dataStr or fire the callback. It is
                    // lowered after the try block, whether or not parsing failed.
                    viewTypeCheckedLabel.isBinding = true;
                    // A null dataStr leaves the id at 0, which then matches only a selectedData
                    // entry whose id is also 0.
                    int cityId = 0;
                    try {
                        if (data.dataStr != null) {
                            JSONObject jsonobject = new JSONObject(data.dataStr);
                            cityId = jsonobject.getInt("id");
                        }
                        // The tag carries the id into the change listener, which writes it back as
                        // "id". The box is first reset to unchecked because the holder may be
                        // recycled from a checked row.
                        checkBox.setTag(cityId);
                        checkBox.setChecked(false);

                        // Linear scan over every entry: a match checks the box, and later entries
                        // cannot uncheck it. An entry without an integer "id" throws and ends the
                        // scan, leaving the box as it stands.
                        if (selectedData != null) {
                            for(int i = 0; i < selectedData.length(); i++){
                                if (cityId == selectedData.getJSONObject(i).getInt("id")){
                                    checkBox.setChecked(true);
                                }
                            }
                        }

                    } catch (JSONException ignored) {
                    }
                    viewTypeCheckedLabel.isBinding = false;

                    break;
                case 13:
                    HeaderCheckedViewHolder viewTypeHeaderChecked = ((HeaderCheckedViewHolder) holder);
                    viewTypeHeaderChecked.title_txt.setText(data.title);
                    margin = 0;
                    cardView = null;
                    break;
                case 7:
                    SwitchViewHolder viewTypeSwitch = ((SwitchViewHolder) holder);
                    viewTypeSwitch.title_txt.setText(data.title);
                    cardView = viewTypeSwitch.cardView;

                    // The switch state comes from the "status" key of dataStr and is false when
                    // dataStr is null. The tag is set before setChecked because a state change
                    // fires the holder's listener, which reads the tag as the "value" it stores.
                    Switch switchView = viewTypeSwitch.switch_btn;
                    boolean status = false;
                    try {
                        if (data.dataStr != null) {
                            JSONObject jsonobject = new JSONObject(data.dataStr);
                            status = jsonobject.getBoolean("status");
                        }

                        switchView.setTag(data.title);
                        switchView.setChecked(status);
                    } catch (JSONException ignored) {
                    }

                    break;
                case 16:
                    cardView = ((AddUserPhoneHolder) holder).cardView;
                    break;
                // A null dataStr shows an empty field. As with the other text rows, setting the
                // text fires the holder's watcher and the callback.
                case 3:
                    ((DescriptionViewHolder) holder).description_txt.setText(data.dataStr != null ? data.dataStr : "");
                    margin = 0;
                    cardView = null;
                    break;
                // The layout's enabled state follows isEnabled, and any click listener on it is
                // cleared.
                case 4:
                    ((PhotoViewHolder) holder).addPhotoLayout.setEnabled(data.isEnabled);
                    ((PhotoViewHolder) holder).addPhotoLayout.setOnClickListener(null);

                    margin = 0;
                    cardView = null;
                    break;
                case 11:
                    cardView = ((RangeViewHolder) holder).cardView;
                    // The lower bound's hint comes from hint and the upper bound's hint from
                    // title. When dataStr is present it must hold string keys "from" and "to". If
                    // either key is missing or dataStr is not JSON, the exception skips whatever
                    // text setting remains.
                    try {
                        ((RangeViewHolder) holder).hintFrom_txt.setHint(data.hint);
                        ((RangeViewHolder) holder).hintTo_txt.setHint(data.title);

                        if (data.dataStr != null) {
                            JSONObject jsonobject = new JSONObject(data.dataStr);
                            ((RangeViewHolder) holder).titleFrom_txt.setText(jsonobject.getString("from"));
                            ((RangeViewHolder) holder).titleTo_txt.setText(jsonobject.getString("to"));
                        }
                    } catch (JSONException ignored) {
                    }
                    break;
                default:
                    margin = 0;
                    cardView = null;
                    break;
            }

            // Vertical margins depend on rowPosition and side margins on margin. With margin at 8
            // px: rowPosition 1 gives top 2 and bottom 0; 4 gives top 8; 2 gives bottom 2; 5 gives
            // bottom 72; 3 gives 2 on both; any other value gives none. requestLayout is needed
            // because the params object is changed in place.
            if (cardView != null) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
                if (data.rowPosition == 1) {
                    marginLayoutParams.setMargins(margin, 2, margin, 0);
                } else if (data.rowPosition == 4) {
                    marginLayoutParams.setMargins(margin, margin, margin, 0);
                } else if (data.rowPosition == 2) {
                    marginLayoutParams.setMargins(margin, 0, margin, 2);
                } else if (data.rowPosition == 5) {
                    marginLayoutParams.setMargins(margin, 0, margin, margin * 9);
                } else if (data.rowPosition == 3) {
                    marginLayoutParams.setMargins(margin, 2, margin, 2);
                } else {
                    marginLayoutParams.setMargins(margin, 0, margin, 0);
                }
                cardView.requestLayout();
            }

            // selectedIndex is compared with the position in filteredList, so after filtering the
            // highlight follows whatever row sits at that index.
            holder.itemView.setSelected(data.selectedIndex == position);

            if (data.selectedIndex == position) {
                holder.itemView.setBackgroundColor(resources.getColor(R.color.colorPrimaryLight));
            } else {
                holder.itemView.setBackgroundColor(resources.getColor(R.color.transparent));
            }

            // Hidden rows get zero-size layout params so they take no space, not just GONE
            // visibility. Visible rows get full-width params again because a holder may come back
            // from a hidden row.
            if (data.isHidden) {
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Size of the current filtered map, so a search result shrinks the list without changing
        // list.
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        // As with any Filter, performFiltering runs off the main thread and publishResults runs on
        // it. Only publishResults touches filteredList.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                LinkedHashMap<String, ItemObj> result;
                // An empty query restores the full map itself, not a copy, so list and
                // filteredList are again the same object.
                if (charString.isEmpty()) {
                    result = list;
                } else {
                    LinkedHashMap<String, ItemObj> hashMap = new LinkedHashMap<>();
                    for (Map.Entry<String, ItemObj> entry : list.entrySet()) {
                        ItemObj itemObj = entry.getValue();
                        // Case-insensitive substring match on title that skips type 0 rows. For
                        // the query "OS", a title "Rose" matches and "Rust" does not. The
                        // LinkedHashMap keeps insertion order.
                        if (itemObj.type != 0 && itemObj.title.toLowerCase().contains(charString.toLowerCase())) {
                            // The result is keyed by the item's key field, not by the entry key of
                            // list. If two items have equal key fields, only the later one is
                            // kept.
                            hashMap.put(itemObj.key, itemObj);
                        }
                    }
                    result = hashMap;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Swaps in the new map and redraws every row, since no finer change events are
                // computed.
                filteredList = (LinkedHashMap<String, ItemObj>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }


    /**
     * Stores the single listener every row handler calls; setting a new one replaces the old.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    /**
     * Receives a row's position and item after a tap or edit. Most holders pass the filtered
     * position. LabelViewHolder passes the index in the full list, SelectViewHolder's end icon
     * passes -1, and the edit handlers pass the item after updating dataStr.
     */
    public interface OnItemClicked {
        void onItemClick(int position, ItemObj obj);
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            this.mTitle = (TextView) itemView.findViewById(R.id.title_txt);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This position is in the filtered list, so it can differ from the item's
                    // place in the full map while a search is active.
                    int position = getAdapterPosition();
                    ItemObj clickedItem = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, clickedItem);
                }
            });
        }
    }

    public class HeaderCheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkbox_btn;

        public HeaderCheckedViewHolder(@NonNull View itemView) {
            super(itemView);
            this.title_txt = (TextView) itemView.findViewById(R.id.title_txt);
            this.checkbox_btn = (CheckBox) itemView.findViewById(R.id.checkbox_btn);
        }
    }

    public class LabelViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CardView cardView;

        public LabelViewHolder(@NonNull View itemView) {
            super(itemView);
            this.title_txt = (TextView) itemView.findViewById(R.id.title_txt);
            this.cardView = (CardView) itemView.findViewById(R.id.cardview);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj clickedItem = (ItemObj) filteredList.values().toArray()[position];
                    // report the position in the unfiltered list
                    List<String> list = new ArrayList<>(ListSearchTableAdapter.this.list.keySet());
                    // indexOf gives -1 if the item's key field matches no key of the full map.
                    position = list.indexOf(clickedItem.key);
                    onClick.onItemClick(position, clickedItem);
                }
            });
        }
    }

    public class LabelCheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkbox_btn;
        private CardView cardView;
        /**
         * True while onBindViewHolder sets the checkbox, so programmatic changes are not reported
         * as user changes.
         */
        private boolean isBinding;

        public LabelCheckedViewHolder(@NonNull View itemView) {
            super(itemView);
            this.title_txt = (TextView) itemView.findViewById(R.id.title_txt);
            this.checkbox_btn = (CheckBox) itemView.findViewById(R.id.checkbox_btn);
            this.cardView = (CardView) itemView.findViewById(R.id.cardview);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row toggles the box, which goes through the same
                    // change listener as a direct tap on it.
                    checkbox_btn.toggle();
                }
            });
            //####### set events
            checkbox_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (isBinding) {
                        return;
                    }
                    try {
                        int position = getAdapterPosition();
                        ItemObj clickedItem = (ItemObj) filteredList.values().toArray()[position];
                        // The new dataStr is built from scratch: status and id come from the
                        // checkbox, name from title, and district_id, latitude, longitude and zoom
                        // are copied from the old dataStr. If any of those keys is missing or of
                        // the wrong type, the JSONException leaves dataStr unchanged and skips the
                        // callback.
                        JSONObject oldRegionJsonObject = new JSONObject(clickedItem.dataStr);
                        JSONObject jsonobject = new JSONObject();
                        jsonobject.put("status", compoundButton.isChecked());
                        jsonobject.put("id", compoundButton.getTag());
                        jsonobject.put("district_id", oldRegionJsonObject.getInt("district_id"));
                        jsonobject.put("name", clickedItem.title);
                        jsonobject.put("latitude", oldRegionJsonObject.getDouble("latitude"));
                        jsonobject.put("longitude", oldRegionJsonObject.getDouble("longitude"));
                        jsonobject.put("zoom", oldRegionJsonObject.getInt("zoom"));

                        clickedItem.dataStr = jsonobject.toString();
                        onClick.onItemClick(position, clickedItem);
                    } catch (JSONException ignored) {
                    }
                }
            });
        }
    }

    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CardView cardView;
        private Switch switch_btn;

        public SwitchViewHolder(@NonNull View itemView) {
            super(itemView);
            this.title_txt = (TextView) itemView.findViewById(R.id.title_txt);
            this.cardView = (CardView) itemView.findViewById(R.id.cardview);
            this.switch_btn = (Switch) itemView.findViewById(R.id.switch_btn);
            //####### set events
            switch_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // There is no binding guard here, so the setChecked in onBindViewHolder reaches
                // this listener whenever it changes the state. The stored object has "status" and
                // "value", the latter being the title set as the tag during binding.
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    try {
                        int position = getAdapterPosition();
                        ItemObj clickedItem = (ItemObj) filteredList.values().toArray()[position];
                        JSONObject jsonobject = new JSONObject();
                        jsonobject.put("status", checked);
                        jsonobject.put("value", compoundButton.getTag());

                        clickedItem.dataStr = jsonobject.toString();
                        onClick.onItemClick(position, clickedItem);
                        // The switch already holds this state, so this call does not fire the
                        // listener again.
                        switch_btn.setChecked(checked);
                    } catch (JSONException ignored) {
                    }
                }
            });
        }
    }

    public class SelectViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText input_txt;
        private CardView cardView;

        public SelectViewHolder(@NonNull View itemView) {
            super(itemView);
            this.hint_txt = (TextInputLayout) itemView.findViewById(R.id.hint_txt);
            this.input_txt = (TextInputEditText) itemView.findViewById(R.id.input_txt);
            this.cardView = (CardView) itemView.findViewById(R.id.cardview);
            //####### set events
            input_txt.setOnClickListener(new View.OnClickListener() {
                // Reports the filtered position and the item; what a tap leads to is decided by
                // the callback.
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    ItemObj clickedItem = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, clickedItem);
                }
            });
            // The end icon reports -1 in place of the position, so the callback can tell an icon
            // tap from a field tap. The item itself is still passed.
            hint_txt.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    ItemObj clickedItem = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(-1, clickedItem);
                }
            });
        }
    }

    public class DescriptionViewHolder extends RecyclerView.ViewHolder {
        private EditText description_txt;

        public DescriptionViewHolder(@NonNull View itemView) {
            super(itemView);
            this.description_txt = (EditText) itemView.findViewById(R.id.description_txt);
            // The whole text replaces the item's dataStr on every change, and the callback runs.
            description_txt.addTextChangedListener(new TextWatcher() {
                // The position is read when the text changes, so the item updated is the one the
                // holder is bound to at that moment.
                public void afterTextChanged(Editable editable) {
                    int position = getAdapterPosition();
                    ItemObj clickedItem = (ItemObj) filteredList.values().toArray()[position];
                    clickedItem.dataStr = editable.toString();
                    onClick.onItemClick(position, clickedItem);
                }

                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }
            });
        }
    }

    public class InputViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private CardView cardView;

        public InputViewHolder(@NonNull View itemView) {
            super(itemView);
            this.hint_txt = (TextInputLayout) itemView.findViewById(R.id.hint_txt);
            this.title_txt = (TextInputEditText) itemView.findViewById(R.id.title_txt);
            this.cardView = (CardView) itemView.findViewById(R.id.cardview);
            //####### set events
            title_txt.addTextChangedListener(new TextWatcher() {
                // The field's full text replaces dataStr on every change, including the change
                // made by setText during binding.
                public void afterTextChanged(Editable editable) {
                    ItemObj clickedItem = (ItemObj) filteredList.values().toArray()[getAdapterPosition()];
                    clickedItem.dataStr = editable.toString();
                    onClick.onItemClick(getAdapterPosition(), clickedItem);
                }

                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }
            });
        }
    }

    public class PriceViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private CardView cardView;

        public PriceViewHolder(@NonNull View itemView) {
            super(itemView);
            this.hint_txt = (TextInputLayout) itemView.findViewById(R.id.hint_txt);
            this.title_txt = (TextInputEditText) itemView.findViewById(R.id.title_txt);
            this.cardView = (CardView) itemView.findViewById(R.id.cardview);
            //####### set events
            title_txt.addTextChangedListener(new TextWatcher() {
                // Same write-back as InputViewHolder; the two differ only in how onBindViewHolder
                // fills the field.
                public void afterTextChanged(Editable editable) {
                    ItemObj clickedItem = (ItemObj) filteredList.values().toArray()[getAdapterPosition()];
                    clickedItem.dataStr = editable.toString();
                    onClick.onItemClick(getAdapterPosition(), clickedItem);
                }

                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }
            });
        }
    }

    /**
     * Only the add-photo layout is looked up, and onBindViewHolder sets its enabled state.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private LinearLayout addPhotoLayout;

        public PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            this.addPhotoLayout = (LinearLayout) itemView.findViewById(R.id.addPhotoLayout);
        }
    }

    /**
     * Bound through the default case in onBindViewHolder, which sets nothing on the WebView and
     * gives the row no card margins.
     */
    public class MapViewHolder extends RecyclerView.ViewHolder {
        private WebView mapView;

        public MapViewHolder(@NonNull View itemView) {
            super(itemView);
            this.mapView = (WebView) itemView.findViewById(R.id.mapView);
        }
    }

    /**
     * Type 8 row, bound through the default case; its button reports the filtered position and
     * item.
     */
    public class PostAdHolder extends RecyclerView.ViewHolder {
        private Button postad_btn;

        public PostAdHolder(@NonNull View itemView) {
            super(itemView);
            this.postad_btn = (Button) itemView.findViewById(R.id.postad_btn);
            this.postad_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj clickedItem = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, clickedItem);
                }
            });
        }
    }

    /**
     * Type 16 row: its card gets margins in onBindViewHolder, and the button reports the filtered
     * position and item.
     */
    public class AddUserPhoneHolder extends RecyclerView.ViewHolder {
        private Button add_btn;
        private CardView cardView;

        public AddUserPhoneHolder(@NonNull View itemView) {
            super(itemView);
            this.cardView = (CardView) itemView.findViewById(R.id.cardview);
            this.add_btn = (Button) itemView.findViewById(R.id.button_btn);
            this.add_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj clickedItem = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, clickedItem);
                }
            });
        }
    }

    /**
     * Two text fields edit one item, and each watcher merges its own key into the JSON held in
     * dataStr.
     */
    public class RangeViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hintFrom_txt;
        private TextInputEditText titleFrom_txt;

        private TextInputLayout hintTo_txt;
        private TextInputEditText titleTo_txt;

        private CardView cardView;

        public RangeViewHolder(@NonNull View itemView) {
            super(itemView);

            this.hintFrom_txt = (TextInputLayout) itemView.findViewById(R.id.hintFrom_txt);
            this.titleFrom_txt = (TextInputEditText) itemView.findViewById(R.id.titleFrom_txt);
            this.hintTo_txt = (TextInputLayout) itemView.findViewById(R.id.hintTo_txt);
            this.titleTo_txt = (TextInputEditText) itemView.findViewById(R.id.titleTo_txt);

            this.cardView = (CardView) itemView.findViewById(R.id.cardview);

            this.titleFrom_txt.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    try {
                        int position = getAdapterPosition();
                        ItemObj clickedItem = (ItemObj) filteredList.values().toArray()[position];

                        // Each range field updates its own key in dataStr. After an edit to
                        // "from", the item keeps any "to" value already stored.
                        JSONObject jsonobject = clickedItem.dataStr != null ? new JSONObject(clickedItem.dataStr) : new JSONObject();
                        // Example: if dataStr holds "to" as "90", typing "10" here yields an
                        // object with "to" "90" and "from" "10". Values are stored as strings. A
                        // dataStr that is not JSON makes the constructor throw, and the update is
                        // skipped.
                        jsonobject.put("from", editable.toString());

                        clickedItem.dataStr = jsonobject.toString();
                        onClick.onItemClick(position, clickedItem);
                    } catch (JSONException ignored) {
                    }
                }

                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            });

            this.titleTo_txt.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    try {
                        int position = getAdapterPosition();
                        ItemObj clickedItem = (ItemObj) filteredList.values().toArray()[position];

                        JSONObject jsonobject = clickedItem.dataStr != null ? new JSONObject(clickedItem.dataStr) : new JSONObject();
                        // This mirrors the "from" field: after an edit here, dataStr keeps any
                        // "from" value already stored.
                        jsonobject.put("to", editable.toString());

                        // Stores the merged object. Binding sets both fields, which fires both
                        // watchers, and each one re-stores its own key.
                        clickedItem.dataStr = jsonobject.toString();
                        onClick.onItemClick(position, clickedItem);
                    } catch (JSONException ignored) { }
                }

                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            });
        }
    }

}
