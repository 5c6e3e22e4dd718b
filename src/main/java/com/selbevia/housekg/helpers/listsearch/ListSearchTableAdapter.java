/*
 * Shows an ordered map of ItemObj rows as a mixed form list and lets a text query narrow it. Each
 * row's integer type picks its layout and view holder, and onBindViewHolder copies the item's
 * title, hint and dataStr into the views. User edits flow back the other way: listeners write
 * plain text or small JSON objects into the item's dataStr, then report the item through
 * OnItemClicked. Rows are looked up by position in the values of filteredList, which is the same
 * map as list until a non-empty search builds a smaller map with filterList. setOnClick has to be
 * called before rows are bound, since some listeners fire during binding.
 */
package com.selbevia.housekg.helpers.listsearch;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.models.ItemObj;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSearchTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Full ordered map of rows. It is the source for every search, and LabelViewHolder uses its
     * key order to compute the index it reports.
     */
    private LinkedHashMap<String, ItemObj> list;
    /**
     * Rows actually shown, in insertion order; adapter positions index its values. It is the same
     * instance as list until a non-empty query replaces it.
     */
    private LinkedHashMap<String, ItemObj> filteredList;

    private Context context;
    private Resources resources;

    private OnItemClicked onClick;
    /**
     * JSON array of objects with an integer "id". Checkbox rows (type 12) whose own id appears in
     * it start checked. It stays null with the two-argument constructor, so no row is pre-checked.
     */
    private JSONArray selectedData;

    public ListSearchTableAdapter(Context context, LinkedHashMap<String, ItemObj> listData) {
        this.context = context;
        this.list = listData;
        this.filteredList = listData;

        this.resources = context.getResources();
    }

    public ListSearchTableAdapter(Context context, LinkedHashMap<String, ItemObj> listData, JSONArray ds) {
        this.context = context;
        this.list = listData;
        this.filteredList = listData;
        this.selectedData = ds;

        this.resources = context.getResources();
    }

    /**
     * Replaces both maps and drops any active filter, but does not notify RecyclerView; the caller
     * must trigger a refresh.
     */
    public void setData(LinkedHashMap<String, ItemObj> listData) {
        this.list = listData;
        this.filteredList = listData;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the item's own type code. A null map or null value falls back to 0, the header
        // layout. toArray copies every value on each lookup, so each call costs time proportional
        // to the list size.
        if (filteredList != null) {
            ItemObj obj = (ItemObj) filteredList.values().toArray()[position];
            if(obj != null)
                return obj.type;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Types 2 and 6 share the select layout, and 1 and 14 share the input layout with
        // different holders. Any other code returns null, so every type in the data must be one of
        // the codes listed here.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_header, parent, false);
            return new HeaderViewHolder(view);
        }
        else if (viewType == 5) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label, parent, false);
            return new LabelViewHolder(view);
        }
        else if (viewType == 2 || viewType == 6) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_select, parent, false);
            return new SelectViewHolder(view);
        }
        else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_input, parent, false);
            return new InputViewHolder(view);
        }
        else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_textarea, parent, false);
            return new DescriptionViewHolder(view);
        }
        else if (viewType == 4) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_photo, parent, false);
            return new PhotoViewHolder(view);
        }
        else if (viewType == 7) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_switch, parent, false);
            return new SwitchViewHolder(view);
        }
        else if (viewType == 8) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_ad_btn, parent, false);
            return new PostAdHolder(view);
        }
        else if (viewType == 53) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_button, parent, false);
            return new AddUserPhoneHolder(view);
        }
        else if (viewType == 13) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_header, parent, false);
            return new HeaderCheckedViewHolder(view);
        }
        else if (viewType == 12) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_label, parent, false);
            return new LabelCheckedViewHolder(view);
        }
        else if (viewType == 10) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_map, parent, false);
            return new MapViewHolder(view);
        }
        else if (viewType == 11) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_range, parent, false);
            return new RangeViewHolder(view);
        }
        else if (viewType == 14) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_input, parent, false);
            return new PriceViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // A null value returns before any step below, so the recycled view keeps its previous
        // text, margins, highlight and visibility.
        ItemObj obj = (ItemObj) filteredList.values().toArray()[position];
        if(obj == null) return;

        CardView cardView = null;
        // m is the side margin for carded rows, read from a dimension resource in pixels. Some
        // cases reset it to 0. cardView stays null for row types without a card, which skips the
        // margin block further down.
        int m = (int) resources.getDimension(R.dimen.margin_10);
        switch (obj.type) {
            case 0:
                cardView = null; m = 0;
                String title = obj.title;
                ((HeaderViewHolder) holder).mTitle.setText(title);
                break;
            case 6:
            case 2:
                SelectViewHolder selectViewHolder = ((SelectViewHolder) holder);
                selectViewHolder.input_txt.setText(obj.title);
                selectViewHolder.hint_txt.setHint(obj.hint);
                cardView = selectViewHolder.cardView;
                selectViewHolder.input_txt.setEnabled(obj.isEnabled);
                break;
            case 1:
                InputViewHolder inputViewHolder = ((InputViewHolder) holder);
                inputViewHolder.hint_txt.setHint(obj.hint);
                cardView = inputViewHolder.cardView;
                inputViewHolder.title_txt.setText(obj.dataStr != null ? obj.dataStr : "");
                break;
            case 3:
                DescriptionViewHolder descriptionViewHolder = ((DescriptionViewHolder) holder);
                descriptionViewHolder.description_txt.setText(obj.dataStr != null ? obj.dataStr : "");
                break;
            case 4:
                PhotoViewHolder photoViewHolder = ((PhotoViewHolder) holder);
                photoViewHolder.addPhotoLayout.setEnabled(obj.isEnabled);
                photoViewHolder.addPhotoLayout.setOnClickListener(null);
                break;
            case 5:
                // A label title may carry a prefix before "__", and only the second part is shown.
                // For example, "k7__Kitchen" shows "Kitchen", "a__b__c" shows "b", and a title
                // with no "__" is shown whole.
                String arr[] = obj.title.split("__");
                String name = obj.title;
                if (arr.length > 1) { name = arr[1]; }

                LabelViewHolder labelViewHolder = ((LabelViewHolder) holder);
                labelViewHolder.title_txt.setText(name);
                cardView = labelViewHolder.cardView;
                m = 0;
                break;
            case 13:
                HeaderCheckedViewHolder headerCheckedViewHolder = ((HeaderCheckedViewHolder) holder);
                headerCheckedViewHolder.title_txt.setText(obj.title);
                m = 0;
                break;
            case 7:
                SwitchViewHolder switchViewHolder = ((SwitchViewHolder) holder);
                switchViewHolder.title_txt.setText(obj.title);
                cardView = switchViewHolder.cardView;

                Switch switchButton = switchViewHolder.switch_btn;
                try {

                    // Reads "status" from dataStr, and a null dataStr means unchecked. The tag
                    // becomes the "value" the switch listener stores. If the recycled switch was
                    // in the other state, setChecked fires that listener, which rewrites dataStr
                    // and calls onClick. If dataStr is not JSON or lacks a boolean "status", the
                    // catch skips both setTag and setChecked, and the switch keeps its recycled
                    // state.
                    boolean selectedVal = false;
                    if (obj.dataStr != null) {
                        JSONObject selected = new JSONObject(obj.dataStr);
                        selectedVal = selected.getBoolean("status");
                    }

                    switchButton.setTag(obj.title);
                    switchButton.setChecked(selectedVal);
                }
                catch (JSONException ex) {}
                break;
            case 11:
                cardView = ((RangeViewHolder) holder).cardView;
                // The "from" field takes its hint from obj.hint and the "to" field from obj.title.
                // optString returns an empty string for a missing key, so {"from":"100"} shows 100
                // and leaves the other field blank.
                try {
                    ((RangeViewHolder) holder).hintFrom_txt.setHint(obj.hint);
                    ((RangeViewHolder) holder).hintTo_txt.setHint(obj.title);
                    if (obj.dataStr != null) {
                        JSONObject rangeData = new JSONObject(obj.dataStr);
                        ((RangeViewHolder) holder).titleFrom_txt.setText(rangeData.optString("from"));
                        ((RangeViewHolder) holder).titleTo_txt.setText(rangeData.optString("to"));
                    }
                }
                catch (JSONException ex) { }
                break;
            case 12:
                LabelCheckedViewHolder labelCheckedViewHolder = ((LabelCheckedViewHolder) holder);
                labelCheckedViewHolder.title_txt.setText(obj.title);
                cardView = labelCheckedViewHolder.cardView;

                CheckBox checkboxButton = labelCheckedViewHolder.checkbox_btn;
                try {
                    // The id comes from dataStr, or 0 when dataStr is null. The old listener is
                    // cleared first so that resetting the recycled checkbox cannot write into the
                    // row it was last bound to. The box is then checked if any selectedData entry
                    // has the same id. An entry without an integer "id" throws, so the catch logs
                    // it and no new listener is attached.
                    int tag_id = (obj.dataStr != null) ? (new JSONObject(obj.dataStr)).getInt("id") : 0;
                    checkboxButton.setTag(tag_id);
                    checkboxButton.setOnCheckedChangeListener(null);
                    checkboxButton.setChecked(false);
                    if(selectedData != null) {
                        for (int i = 0; i < selectedData.length(); i++) {
                            if(tag_id == selectedData.getJSONObject(i).getInt("id")) {
                                checkboxButton.setChecked(true);
                            }
                        }
                    }

                    // Uses the position captured at bind time, not getAdapterPosition. It merges
                    // status, id and name into the row's existing dataStr, which must therefore be
                    // valid JSON or null.
                    checkboxButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        try {
                            ItemObj checkedObj = (ItemObj) filteredList.values().toArray()[position];
                            JSONObject data = (checkedObj.dataStr != null) ? new JSONObject(checkedObj.dataStr) : new JSONObject();
                            // The existing keys are kept and three are added. For example,
                            // {"id":7,"parent_id":2} checked becomes
                            // {"id":7,"parent_id":2,"status":true,"name":<title>}, where id comes
                            // back from the Integer tag.
                            data.put("status", buttonView.isChecked());
                            data.put("id", buttonView.getTag());
                            data.put("name", checkedObj.title);
                            checkedObj.dataStr = data.toString();
                            onClick.onItemClick(position, checkedObj);
                        } catch (JSONException ex) { }
                    });
                }
                catch (JSONException ex) {
                    String exStr = "ListSearchTableAdapter ex = " + ex;
                    Log.d("MyActivity", exStr);
                }
                // Checked labels get no side margin, so the card spans the row width.
                m = 0;
                break;
            case 14:
                PriceViewHolder priceViewHolder = ((PriceViewHolder) holder);
                priceViewHolder.hint_txt.setHint(obj.hint);
                cardView = priceViewHolder.cardView;
                priceViewHolder.title_txt.setText(obj.dataStr != null ? obj.dataStr : "");
                break;
            case 53:
                cardView = ((AddUserPhoneHolder) holder).cardView;
                break;
        }

        // rowPosition picks the vertical margins; sides always use m. Code 1 gives 2 px on top, 2
        // gives 2 px at the bottom, 3 gives both, 4 gives m on top and 5 gives m*9 at the bottom.
        // For example, if the dimension resolves to 30 px, code 5 leaves 270 px below the card.
        // The params are changed in place, so requestLayout is needed for them to take effect.
        if(cardView != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
            if(obj.rowPosition == 1) {
                layoutParams.setMargins(m, 2, m, 0);
            }
            else if(obj.rowPosition == 4) {
                layoutParams.setMargins(m, m, m, 0);
            }
            else if(obj.rowPosition == 2) {
                layoutParams.setMargins(m, 0, m, 2);
            }
            else if(obj.rowPosition == 5) {
                layoutParams.setMargins(m, 0, m, m * 9);
            }
            else if(obj.rowPosition == 3) {
                layoutParams.setMargins(m, 2, m, 2);
            }
            else {
                layoutParams.setMargins(m, 0, m, 0);
            }
            cardView.requestLayout();
        }

        // selectedIndex is compared with the position in filteredList, not in list. An item stored
        // with its own full-list index stays highlighted only while filtering leaves it at that
        // same position.
        holder.itemView.setSelected(obj.selectedIndex == position);

        if (obj.selectedIndex == position) {
            holder.itemView.setBackgroundColor(resources.getColor(R.color.colorPrimaryLight));
        } else {
            holder.itemView.setBackgroundColor(resources.getColor(R.color.transparent));
        }

        // Hidden rows get 0×0 params as well as GONE so that they take no space. Visible rows
        // always get fresh MATCH_PARENT × WRAP_CONTENT params, because a recycled view may still
        // carry 0×0 from a hidden row.
        if (obj.isHidden) {
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            mTitle = itemView.findViewById(R.id.title_txt);
            // Reports the header's adapter position and item; a header has no other listener.
            itemView.setOnClickListener(view -> {
                int pos = getAdapterPosition();
                ItemObj obj = (ItemObj) filteredList.values().toArray()[pos];
                onClick.onItemClick(pos, obj);
            });
        }
    }

    public class HeaderCheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkbox_btn;

        public HeaderCheckedViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            checkbox_btn = itemView.findViewById(R.id.checkbox_btn);
        }
    }

    public class SelectViewHolder extends RecyclerView.ViewHolder {
        private TextInputEditText input_txt;
        private CardView cardView;
        private TextInputLayout hint_txt;

        public SelectViewHolder(View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            input_txt = itemView.findViewById(R.id.input_txt);
            cardView = itemView.findViewById(R.id.cardview);

            // Tapping the text reports the real position, while the end icon below reports -1 with
            // the same item. The listener tells the two gestures apart by that position alone.
            input_txt.setOnClickListener(view -> {
                int pos = getAdapterPosition();
                ItemObj obj = (ItemObj) filteredList.values().toArray()[pos];
                onClick.onItemClick(pos, obj);
            });

            hint_txt.setEndIconOnClickListener(view -> {
                int pos = getAdapterPosition();
                ItemObj obj = (ItemObj) filteredList.values().toArray()[pos];
                onClick.onItemClick(-1, obj);
            });
        }
    }

    public class LabelViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CardView cardView;

        public LabelViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);
            itemView.setOnClickListener(view -> {
                int pos = getAdapterPosition();
                ItemObj obj = (ItemObj) filteredList.values().toArray()[pos];
                // Reports the item's index in the full list, found by key, instead of the shown
                // position. For example, a label shown at position 1 that is the sixth entry of
                // list reports 5. If its key is not in list, indexOf gives -1.
                int remPos = (new ArrayList<String>(list.keySet())).indexOf(obj.key);
                onClick.onItemClick(remPos, obj);
            });
        }
    }

    public class LabelCheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkbox_btn;
        private CardView cardView;

        public LabelCheckedViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            checkbox_btn = itemView.findViewById(R.id.checkbox_btn);
            cardView = itemView.findViewById(R.id.cardview);

            // Tapping anywhere on the row toggles the box. This fires the listener attached in
            // onBindViewHolder, which merges the new status into dataStr.
            itemView.setOnClickListener(view -> {
                CheckBox checkBox = (CheckBox) checkbox_btn;
                checkBox.toggle();
            });
        }
    }

    /**
     * Has no card, so onBindViewHolder sets only its text. Any setText there fires the watcher
     * below, which stores the text and calls onClick.
     */
    public class DescriptionViewHolder extends RecyclerView.ViewHolder {
        private EditText description_txt;

        public DescriptionViewHolder(View itemView) {
            super(itemView);

            description_txt = itemView.findViewById(R.id.description_txt);
            description_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    // As in input rows, the text is copied into dataStr, then the listener is told.
                    int pos = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.values().toArray()[pos];
                    obj.dataStr = editable.toString();
                    onClick.onItemClick(pos, obj);
                }
            });
        }
    }

    public class InputViewHolder extends RecyclerView.ViewHolder {
        private TextInputEditText title_txt;
        private TextInputLayout hint_txt;
        private CardView cardView;

        public InputViewHolder(View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);
            title_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Stores the raw text in dataStr, not JSON. The setText in onBindViewHolder
                    // also triggers this, so each bind reports the row's current value to onClick.
                    ItemObj obj = (ItemObj) filteredList.values().toArray()[getAdapterPosition()];
                    obj.dataStr = editable.toString();
                    onClick.onItemClick(getAdapterPosition(), obj);
                }
            });
        }
    }

    /**
     * Behaves exactly like InputViewHolder and uses the same layout. Only the item's type, 14,
     * sets these rows apart for the listener.
     */
    public class PriceViewHolder extends RecyclerView.ViewHolder {
        private TextInputEditText title_txt;
        private TextInputLayout hint_txt;
        private CardView cardView;

        public PriceViewHolder(View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);
            title_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    ItemObj obj = (ItemObj) filteredList.values().toArray()[getAdapterPosition()];
                    obj.dataStr = editable.toString();
                    onClick.onItemClick(getAdapterPosition(), obj);
                }
            });
        }
    }

    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        private Switch switch_btn;
        private TextView title_txt;
        private CardView cardView;

        public SwitchViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);
            switch_btn = itemView.findViewById(R.id.switch_btn);
            // Replaces dataStr with a new object and drops any earlier keys. For example, a switch
            // titled "Furnished" turned on stores {"status":true,"value":"Furnished"}. The closing
            // setChecked passes the state the switch already has, so it fires no second event.
            switch_btn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    int pos = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.values().toArray()[pos];

                    JSONObject data = new JSONObject();
                    data.put("status", isChecked);
                    data.put("value", buttonView.getTag());
                    obj.dataStr = data.toString();
                    onClick.onItemClick(pos, obj);
                    switch_btn.setChecked(isChecked);
                }
                catch (JSONException ex1) {}
            });
        }
    }

    /**
     * onBindViewHolder sets this layout's enabled state from isEnabled and clears its click
     * listener; the holder itself registers none.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout addPhotoLayout;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            addPhotoLayout = itemView.findViewById(R.id.addPhotoLayout);
        }
    }

    public class AddUserPhoneHolder extends RecyclerView.ViewHolder {
        private Button add_btn;
        private CardView cardView;

        public AddUserPhoneHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardview);
            add_btn = itemView.findViewById(R.id.button_btn);
            // The button reports its row's position and item; the rest of the card does not
            // respond to taps.
            add_btn.setOnClickListener(view -> {
                int pos = getAdapterPosition();
                ItemObj obj = (ItemObj) filteredList.values().toArray()[pos];
                onClick.onItemClick(pos, obj);
            });
        }
    }

    public class PostAdHolder extends RecyclerView.ViewHolder {
        private Button postad_btn;

        public PostAdHolder(View itemView) {
            super(itemView);

            postad_btn = itemView.findViewById(R.id.postad_btn);
            postad_btn.setOnClickListener(view -> {
                int pos = getAdapterPosition();
                ItemObj obj = (ItemObj) filteredList.values().toArray()[pos];
                onClick.onItemClick(pos, obj);
            });
        }
    }

    /**
     * Type 10 has no case in onBindViewHolder and no card, so binding applies only the highlight
     * and visibility steps to it.
     */
    public class MapViewHolder extends RecyclerView.ViewHolder {
        private WebView mapView;

        public MapViewHolder(View itemView) {
            super(itemView);
            mapView = itemView.findViewById(R.id.mapView);

        }
    }

    public class RangeViewHolder extends RecyclerView.ViewHolder {
        private TextInputEditText titleFrom_txt;
        private TextInputLayout hintFrom_txt;
        private TextInputEditText titleTo_txt;
        private TextInputLayout hintTo_txt;
        private CardView cardView;

        public RangeViewHolder(View itemView) {
            super(itemView);

            hintFrom_txt = itemView.findViewById(R.id.hintFrom_txt);
            titleFrom_txt = itemView.findViewById(R.id.titleFrom_txt);
            hintTo_txt = itemView.findViewById(R.id.hintTo_txt);
            titleTo_txt = itemView.findViewById(R.id.titleTo_txt);
            cardView = itemView.findViewById(R.id.cardview);

            // Each range watcher merges its own key, "from" here and "to" below, into dataStr, so
            // both bounds are held. The setText in onBindViewHolder also fires this.
            titleFrom_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Parses the current dataStr, sets only "from" and writes it back. For
                    // example, {"to":"500"} followed by typing 100 becomes
                    // {"to":"500","from":"100"}. A non-JSON dataStr throws, so the catch leaves
                    // the item unchanged and does not call onClick.
                    try {
                        int pos = getAdapterPosition();
                        ItemObj obj = (ItemObj) filteredList.values().toArray()[pos];
                        JSONObject data = (obj.dataStr != null) ? new JSONObject(obj.dataStr) : new JSONObject();
                        data.put("from", editable.toString());
                        obj.dataStr = data.toString();
                        onClick.onItemClick(pos, obj);
                    }
                    catch (JSONException ex1) {}
                }
            });

            titleTo_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        int pos = getAdapterPosition();
                        ItemObj obj = (ItemObj) filteredList.values().toArray()[pos];
                        JSONObject data = (obj.dataStr != null) ? new JSONObject(obj.dataStr) : new JSONObject();
                        data.put("to", editable.toString());
                        obj.dataStr = data.toString();
                        onClick.onItemClick(pos, obj);
                    }
                    catch (JSONException ex1) {}
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shown rows, so it shrinks while a search is active.
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        // Filter runs performFiltering on a worker thread and publishResults on the main thread.
        // Here the worker step only records the query in searchStr and passes the full list along,
        // so all matching happens in publishResults on the main thread.
        return new Filter() {
            String searchStr;

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                searchStr = charSequence.toString();

                FilterResults filterResults = new FilterResults();
                filterResults.values = list;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // An empty query restores the full list as the same instance. Either way the map
                // is replaced as a whole, so every row is rebound.
                if(searchStr.isEmpty()) {
                    filteredList = list;
                }
                else {
                    LinkedHashMap<String, ItemObj> filteredEl = (LinkedHashMap<String, ItemObj>) filterResults.values;
                    filteredList = filterList(filteredEl, searchStr);
                }
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Matches titles as case-insensitive substrings and keeps matches in list order. A matching
     * header brings in every non-header row whose dataStr "parent_id" equals the header's obj read
     * as an integer. A matching child brings in the row named by its "parent_key", placed just
     * before the child. For example, the query "so" matching child "Sofa" with parent_key "h1"
     * gives {h1, sofa}.
     */
    private LinkedHashMap<String, ItemObj> filterList(LinkedHashMap<String, ItemObj> listEl, String queryStr){
        LinkedHashMap<String, ItemObj> filteredEl = new LinkedHashMap<String, ItemObj>();
        try {
            for (Map.Entry<String, ItemObj> entry : listEl.entrySet()) {
                ItemObj obj = (ItemObj) entry.getValue();
                String title = obj.title.toLowerCase();
                // The containsKey check stops an item from being handled twice. It also means that
                // a header already added for one of its children is not expanded again if its own
                // title matches later.
                if(title.contains(queryStr.toLowerCase()) && !filteredEl.containsKey(obj.key)) {
                    if (obj.type == 0) { //header
                        filteredEl.put(obj.key, obj);

                        // Children are searched in list, not in listEl; the two are the same map
                        // when called from publishResults.
                        for (Map.Entry<String, ItemObj> val2 : list.entrySet()) {
                            ItemObj obj2 = (ItemObj) val2.getValue();
                            if(obj2.type != 0) {
                                JSONObject objDS = new JSONObject(obj2.dataStr);
                                if(objDS.getInt("parent_id") == Integer.valueOf(obj.obj.toString()).intValue() && !filteredEl.containsKey(obj2.key)) {
                                    filteredEl.put(obj2.key, obj2);
                                }
                            }
                        }
                    }
                    else {
                        // Every non-header row reached here must hold JSON with "parent_key", and
                        // the header branch needs an integer "parent_id" as well. A JSONException
                        // ends the whole scan, and the rows gathered so far are returned.
                        JSONObject objDS = new JSONObject(obj.dataStr);
                        ItemObj selObj = list.get(objDS.getString("parent_key"));
                        if(selObj != null && !filteredEl.containsKey(selObj.key)) { filteredEl.put(selObj.key, selObj); }
                        filteredEl.put(obj.key, obj);
                    }
                }
            }
        }
        catch (JSONException ex) { }
        return filteredEl;
    }

    /**
     * The position argument differs by caller. Most rows pass the adapter position, the select end
     * icon passes -1, and label rows pass their index in the full list.
     */
    public interface OnItemClicked {
        void onItemClick(int position, ItemObj listItem);
    }

    /**
     * Set this before rows are bound. Text watchers and the switch listener call onClick during
     * binding, and none of those calls checks it for null.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
