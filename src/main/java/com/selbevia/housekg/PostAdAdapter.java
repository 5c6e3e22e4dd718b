/*
 * Shows an ordered, keyed map of ItemObj form rows in a RecyclerView. Each item's integer type
 * picks the row layout and holder, and the user's edits are written back into that same ItemObj,
 * mostly into dataStr and often as small JSON strings, before being reported through the
 * OnItemClicked callback. Every holder finds its item by indexing the values of filteredList with
 * an adapter position, so filteredList is the state that binding, all listeners and getFilter
 * share. Holders use onClick without checks, so setOnClick must be called before any row reports,
 * and search rows read app in their constructor, so setApp must come before they are created.
 * getFilter narrows filteredList by title and rebinds the whole list.
 */
package com.selbevia.housekg;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.libs.InputFilterMinMax;
import com.selbevia.housekg.libs.WebViewTouchClickListener;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.models.MapViewObj;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Full, unfiltered rows in insertion order. getFilter always starts from this map, so a filter
     * never loses rows for good.
     */
    private LinkedHashMap<String, ItemObj> list;
    /**
     * Rows currently shown, whose values are indexed by adapter position everywhere in this class.
     * It begins as the very same map object as list, so filtering swaps the reference instead of
     * removing entries from list.
     */
    private LinkedHashMap<String, ItemObj> filteredList;
    private Resources resources;
    private Context context;
    /**
     * Receiver of every row event. It is never null-checked, so any listener that fires before
     * setOnClick is called fails.
     */
    private OnItemClicked onClick;
    /**
     * Optional array of JSON objects, each with an int "id". Checkbox rows (type 12) whose dataStr
     * has no recorded status start checked when their id is found here.
     */
    private JSONArray selectedData;
    /**
     * Shared data holder. Search row holders read their category and type lookup maps from it as
     * they are constructed.
     */
    private SharedData app;

    /**
     * Single callback for all rows. Holders first update the row's ItemObj and then pass it with
     * the adapter position. Clear-icon handlers on select, time and range rows pass -1 instead of
     * a position.
     */
    public interface OnItemClicked {
        void onItemClick(int position, ItemObj itemObj);
    }

    /**
     * Without a selectedData array, checkbox rows start only from the status stored in their own
     * dataStr.
     */
    public PostAdAdapter(Context context, LinkedHashMap<String, ItemObj> list) {
        this.context = context;
        this.list = list;
        // Both fields point to one map until getFilter publishes a narrower one.
        this.filteredList = this.list;
        this.resources = context.getResources();

    }

    /**
     * The given array is kept by reference, so later changes to it by the caller show up in
     * subsequent binds.
     */
    public PostAdAdapter(Context context, LinkedHashMap<String, ItemObj> list, JSONArray selectedData) {
        this.context = context;
        this.list = list;
        this.filteredList = this.list;
        this.selectedData = selectedData;
        this.resources = context.getResources();
    }

    public void setApp(SharedData app) {
        this.app = app;
    }

    /**
     * Replaces both maps and drops any active filter. It does not notify the adapter, so the
     * caller has to do that afterwards.
     */
    public void setData(LinkedHashMap<String, ItemObj> list) {
        this.list = list;
        this.filteredList = this.list;
    }

    @Override
    public int getItemViewType(int position) {
        if(filteredList != null) {
            ItemObj itemObj = (ItemObj) filteredList.values().toArray()[position];

            if (itemObj != null)
                return itemObj.type;
            else
                return 0;
        } else
            return 0;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;

        switch(viewType) {
            case 0: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_header, viewGroup, false);
                holder = new HeaderViewHolder(view);
                break;
            }
            case 1: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_input, viewGroup, false);
                holder = new InputViewHolder(view);
                break;
            }
            case 2:
            case 6:
            case 15:  {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_select, viewGroup, false);
                holder = new SelectViewHolder(view);
                break;
            }
            case 3:  {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_textarea, viewGroup, false);
                holder = new DescriptionViewHolder(view);
                break;
            }
            case 4:  {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_photo, viewGroup, false);
                holder = new PhotoViewHolder(view);
                break;
            }
            case 5:  {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_label, viewGroup, false);
                holder = new LabelViewHolder(view);
                break;
            }
            case 7: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_switch, viewGroup, false);
                holder = new SwitchViewHolder(view);
                break;
            }
            case 8 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_post_ad_btn, viewGroup, false);
                holder = new PostAdHolder(view);
                break;
            }
            case 9 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_youtube, viewGroup, false);
                holder = new YoutubeViewHolder(view);
                break;
            }
            case 10 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_map, viewGroup, false);
                holder = new MapViewHolder(view);
                break;
            }
            case 11 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_range, viewGroup, false);
                holder = new RangeViewHolder(view);
                break;
            }

            case 12 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_checked_label, viewGroup, false);
                holder = new LabelCheckedViewHolder(view);
                break;
            }

            case 13 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_checked_header, viewGroup, false);
                holder = new HeaderCheckedViewHolder(view);
                break;
            }

            case 14 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_price, viewGroup, false);
                holder = new PriceViewHolder(view);
                break;
            }

            case 30 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_divider, viewGroup, false);
                holder = new DividerViewHolder(view);
                break;
            }

            case 31 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_search, viewGroup, false);
                holder = new SearchViewHolder(view);
                break;
            }

            case 34 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_choose_logo, viewGroup, false);
                holder = new ChooseLogoViewHolder(view);
                break;
            }

            case 35 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_choose_banner, viewGroup, false);
                holder = new ChooseBannerViewHolder(view);
                break;
            }

            case 38 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_timepicker, viewGroup, false);
                holder = new TimePickerViewHolder(view);
                break;
            }

            case 39 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_company_textarea, viewGroup, false);
                holder = new CompanyDescriptionViewHolder(view);
                break;
            }

            case 40 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_title, viewGroup, false);
                holder = new TitleViewHolder(view);
                break;
            }

            case 41 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_social_link, viewGroup, false);
                holder = new SocialLinkViewHolder(view);
                break;
            }

            case 45 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_reset, viewGroup, false);
                holder = new ResetViewHolder(view);
                break;
            }

            case 16 : {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_button, viewGroup, false);
                holder = new AddUserPhoneHolder(view);
                break;
            }

            default: {
                holder = null;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        ItemObj item = (ItemObj) filteredList.values().toArray()[position];

        if (item != null) {

            // The bound row's card, set only by the cases that have one. When it stays null, as
            // for headers, plain description, banner and post button rows, margins and background
            // are left as they are.
            CardView y = null;
            // margin_s converted to pixels. Label rows (types 5 and 12) reset it to 0, so their
            // cards get no side margins and no top margin from it.
            int marginResources = (int)resources.getDimension(R.dimen.margin_s);
            // Lets the callback receiver know where this item is currently shown.
            item.adapterPosition = position;

            switch(item.type) {
                case 0: {
                    HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
                    holder.mTitle.setText(item.title);
                    break;
                }
                case 13: {
                    HeaderCheckedViewHolder holder = (HeaderCheckedViewHolder) viewHolder;
                    holder.title_txt.setText(item.title);
                    break;
                }
                case 1: {
                    InputViewHolder holder = (InputViewHolder) viewHolder;
                    y = holder.cardView;

                    String hintStr;
                    if (item.isRequired) {
                        // A required field appends the red asterisk string after its hint,
                        // separated by a space. Select, logo, price, time picker, company
                        // description, title and social link rows repeat the same rule.
                        hintStr = item.hint + " " + this.resources.getString(R.string.asteriskred);
                    } else {
                        hintStr = item.hint;
                    }
                    holder.hint_txt.setHint(hintStr);

                    // The text is always set, empty when dataStr is null or empty, so a recycled
                    // holder never shows the value of the row it held before.
                    TextInputEditText editText = holder.title_txt;
                    // Filters are cleared first because holders are reused across rows. Without
                    // this, the min/max filter added for a decimal row would stay on a text row
                    // that reuses the holder.
                    editText.setFilters(new InputFilter[0]);
                    if(item.dataStr == null || item.dataStr.isEmpty()) {
                        editText.setText("");
                    } else {
                        editText.setText(item.dataStr);
                    }

                    // inputType 1 gives whole numbers only. 3 gives decimal numbers with an
                    // InputFilterMinMax built from 0 and 10000000. Any other value gives plain
                    // text.
                    if(item.inputType == 1) {

                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if(item.inputType == 3) {

                        editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
                        editText.setFilters(new InputFilter[]{new InputFilterMinMax(0.0f, 10000000f)});
                    } else {

                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    item.valStatus.equals("error");

                    break;
                }
                case 2:
                case 6:
                case 15: {
                    SelectViewHolder holder = (SelectViewHolder) viewHolder;

                    // For select rows the title holds the chosen value and the hint holds the
                    // field name. isEnabled decides whether the field accepts taps.
                    holder.input_txt.setText(item.title);
                    holder.input_txt.setEnabled(item.isEnabled);
                    y = holder.cardView;

                    String hintStr;
                    if (item.isRequired) {
                        hintStr = item.hint + " " + this.resources.getString(R.string.asteriskred);
                    } else {
                        hintStr = item.hint;
                    }
                    holder.hint_txt.setHint(hintStr);

                    // The clear icon appears only when the item asks for it. It is switched off
                    // explicitly otherwise, so a recycled layout does not keep the icon.
                    if(item.isShowClearIcon) {

                        holder.hint_txt.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                    } else {

                        holder.hint_txt.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    }

                    // Uses the bind-time position captured in the closure but reads filteredList
                    // at click time. Reporting -1 instead of the position is how a clear is told
                    // apart from a tap on the field.
                    holder.hint_txt.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            ItemObj tmp = (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(-1, tmp);
                        }
                    });
                    break;
                }
                case 3: {
                    DescriptionViewHolder holder = (DescriptionViewHolder) viewHolder;

                    // A null dataStr leaves the text area with whatever text the reused holder
                    // already had.
                    if(item.dataStr != null)
                        holder.description_txt.setText(item.dataStr);
                    break;
                }
                case 35: {
                    // Only a non-null dataStr, meaning an image source still waiting to be shown,
                    // starts a load. loadImageOnce nulls it after display, so later binds skip the
                    // download.
                    if(item.dataStr != null) {
                        loadImageOnce(item, viewHolder, ((ChooseBannerViewHolder) viewHolder).banner_img, position);
                    }

                    break;
                }
                case 34: {
                    ChooseLogoViewHolder holder = (ChooseLogoViewHolder) viewHolder;
                    y = holder.cardView;

                    String hintStr;
                    if (item.isRequired) {
                        hintStr = item.hint + " " + this.resources.getString(R.string.asteriskred);
                    } else {
                        hintStr = item.hint;
                    }
                    // The logo row has no separate hint view, so the hint with its asterisk
                    // becomes the row's title text.
                    holder.title_txt.setText(hintStr);

                    if(item.dataStr != null) {
                        loadImageOnce(item, viewHolder, holder.user_image_img, position);
                    }

                    break;
                }
                case 31: {
                    SearchViewHolder holder = (SearchViewHolder) viewHolder;

                    // A non-empty stored value is put back into the SearchView without submitting
                    // it. An empty one also clears the suggestion list, so a reused holder shows
                    // no stale suggestions.
                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        holder.searchView_txt.setQuery(item.dataStr, false);
                    } else {

                        holder.adapterArray.clear();
                        holder.adapter.notifyDataSetChanged();
                        holder.searchView_txt.setQuery("", false);
                    }

                    // Reset on every bind, so a search card is always painted white below and its
                    // query listener is allowed to fetch suggestions again.
                    item.valStatus = "";
                    y = holder.cardView;
                    break;
                }
                case 45: {
                    ResetViewHolder holder = (ResetViewHolder) viewHolder;
                    y = holder.cardView;

                    // The reset button reports the bind-time position and its item. No other reset
                    // logic runs here.
                    holder.reset_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            ItemObj tmp = (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(position, tmp);
                        }
                    });
                    break;
                }
                case 16: {
                    AddUserPhoneHolder holder = (AddUserPhoneHolder) viewHolder;
                    y = holder.cardView;
                    break;
                }
                case 5: {
                    // A label title may carry a prefix before "__", and only the second part is
                    // shown. For example, "12__Flat" shows "Flat", "Flat" shows "Flat", and
                    // "a__b__c" shows "b".
                    String[] values = item.title.split("__");
                    String value = item.title;
                    if(values.length > 1)
                        value = values[1];

                    LabelViewHolder holder = (LabelViewHolder) viewHolder;
                    holder.title_txt.setText(value);
                    y = holder.cardView;
                    marginResources = 0;
                    break;
                }
                case 12: {
                    LabelCheckedViewHolder holder = (LabelCheckedViewHolder) viewHolder;
                    holder.title_txt.setText(item.title);
                    y = holder.cardView;

                    try {
                        // dataStr must be a JSON object with an int "id". The id goes on the
                        // checkbox tag so the checked listener can copy it into the new dataStr.
                        // setChecked runs that listener whenever the state actually changes, so
                        // binding can rewrite dataStr.
                        JSONObject data = new JSONObject(item.dataStr);
                        int id = data.getInt("id");

                        holder.checkbox_btn.setTag(id);
                        // The box takes the status last recorded in dataStr. Without one, it is
                        // checked only if its id appears in selectedData. A recycled box does not
                        // keep the previous row's state.
                        // When dataStr cannot be parsed, the box is left as it was.
                        holder.checkbox_btn.setChecked(data.optBoolean("status", false));

                        if(this.selectedData != null && !data.has("status"))
                            for(int c=0; c < selectedData.length(); c++) {

                                if(id == selectedData.getJSONObject(c).getInt("id")) {

                                    holder.checkbox_btn.setChecked(true);
                                }
                            }
                    } catch (JSONException e) { }

                    marginResources = 0;
                    break;
                }
                case 7: {
                    SwitchViewHolder holder = (SwitchViewHolder) viewHolder;
                    holder.title_txt.setText(item.title);
                    y = holder.cardView;
                    Switch switch_btn = holder.switch_btn;

                    // A null dataStr means off. A dataStr without a boolean "status" throws, and
                    // the catch then skips the tag, checked state and listener lines below.
                    boolean isChecked = false;

                    try {
                        if(item.dataStr != null) {
                            JSONObject data = new JSONObject(item.dataStr);
                            isChecked = data.getBoolean("status");
                        }

                        // The title rides on the tag and is written as "value" in the dataStr that
                        // the switch produces.
                        switch_btn.setTag(item.title);
                        // The old listener is detached before restoring the bound state, so
                        // setChecked here neither rewrites dataStr nor reports. The new listener
                        // attached afterwards handles only the user's changes.
                        switch_btn.setOnCheckedChangeListener(null);
                        switch_btn.setChecked(isChecked);
                        switch_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                try {

                                    ItemObj tmp = (ItemObj) filteredList.values().toArray()[position];

                                    JSONObject json = new JSONObject();
                                    json.put("status", isChecked);
                                    json.put("value", compoundButton.getTag());

                                    // Turning on a switch titled "Pool" stores
                                    // {"status":true,"value":"Pool"} and then reports the
                                    // bind-time position.
                                    tmp.dataStr = json.toString();
                                    onClick.onItemClick(position, tmp);
                                } catch (JSONException e) { }
                            }
                        });
                    } catch (JSONException e) { }
                    break;
                }
                case 8: {
                    PostAdHolder holder = (PostAdHolder) viewHolder;
                    holder.postad_btn.setText(item.title);
                    break;
                }
                case 9: {
                    YoutubeViewHolder holder = (YoutubeViewHolder) viewHolder;
                    y = holder.cardView;
                    TextInputEditText editText = holder.title_txt;
                    ImageView youtube_thumbnail = holder.youtube_thumbnail;
                    ImageButton clear_btn = holder.clear_btn;

                    // This is the item's own string selectedData, not the adapter's array. When
                    // set, it is the thumbnail source: the preview and clear button appear and the
                    // field is locked showing dataStr. Otherwise the field is editable and the
                    // preview is hidden.
                    if(item.selectedData != null && !item.selectedData.isEmpty()) {
                        youtube_thumbnail.setVisibility(View.VISIBLE);
                        clear_btn.setVisibility(View.VISIBLE);

                        Ion.with(youtube_thumbnail)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .load(item.selectedData);

                        editText.setEnabled(false);
                        editText.setText(item.dataStr);
                    } else {
                        editText.setEnabled(true);
                        youtube_thumbnail.setVisibility(View.GONE);
                        clear_btn.setVisibility(View.GONE);
                    }

                    break;
                }
                case 10 : {
                    WebView mapView = null;
                    try {
                        mapView = ((MapViewHolder) viewHolder).mapView;
                        y = ((MapViewHolder) viewHolder).cardView;

                        // The map is set up only once per item. After item.obj holds a MapViewObj,
                        // later binds skip this block entirely, including for a new holder.
                        if(item.obj == null) {

                            // dataStr supplies the default location. When selectedData is set, it
                            // replaces that location and mapType becomes 2. Both JSON strings need
                            // latitude and longitude, while zoom defaults to 16 and the map name
                            // to null.
                            JSONObject object = new JSONObject(item.dataStr);
                            int mapType = 0;

                            if(item.selectedData != null) {

                                object = new JSONObject(item.selectedData);
                                mapType = 2;
                            }

                            // For example, latitude "1.5", longitude "2.5" and no zoom give the
                            // string "1.5,2.5,16" passed to MapViewObj.
                            String value = object.getString("latitude") + "," + object.getString("longitude");
                            int zoom = 16;

                            if(object.has("zoom")) {

                                zoom = object.getInt("zoom");
                            }

                            String mapNameJson = null;
                            if(object.has("map")) {

                                mapNameJson = object.getString("map");
                            }

                            item.obj = new MapViewObj(mapView, value +","+zoom, this.context, mapType, mapNameJson, false);
                        }
                    } catch (JSONException e) {
                    }

                    break;
                }
                case 11 : {

                    RangeViewHolder holder = (RangeViewHolder) viewHolder;
                    y = holder.cardView;

                    try {

                        // The hint labels the "from" field and the title labels the "to" field.
                        holder.hintFrom_txt.setHint(item.hint);
                        holder.hintTo_txt.setHint(item.title);
                        // Focus is cleared before the text is set because the range watchers write
                        // back only from a focused field. This stops binding from rewriting
                        // dataStr and reporting.
                        holder.titleFrom_txt.clearFocus();
                        holder.titleTo_txt.clearFocus();

                        // dataStr is {"from":..,"to":..} and both keys must be present. A null
                        // dataStr empties both fields.
                        if(item.dataStr != null) {

                            JSONObject object = new JSONObject(item.dataStr);

                            holder.titleFrom_txt.setText(object.getString("from"));
                            holder.titleTo_txt.setText(object.getString("to"));
                        } else {

                            holder.titleFrom_txt.setText("");
                            holder.titleTo_txt.setText("");
                        }

                    } catch (JSONException e) {
                    }

                    break;
                }

                case 14: {
                    PriceViewHolder holder = (PriceViewHolder) viewHolder;
                    y = holder.cardView;

                    String hintStr;
                    if (item.isRequired) {
                        hintStr = item.hint + " " + this.resources.getString(R.string.asteriskred);
                    } else {
                        hintStr = item.hint;
                    }
                    holder.hint_txt.setHint(hintStr);

                    // An empty or null value is shown as an empty field, so a recycled holder does
                    // not keep the previous price.
                    if(item.dataStr != null && !item.dataStr.isEmpty()) {
                        holder.title_txt.setText(item.dataStr);
                    } else  {
                        holder.title_txt.setText("");
                    }

                    break;
                }

                case 38: {
                    TimePickerViewHolder holder = (TimePickerViewHolder) viewHolder;
                    holder.input_txt.setEnabled(item.isEnabled);
                    y = holder.cardView;

                    String hintStr;
                    if (item.isRequired) {
                        hintStr = item.hint + " " + this.resources.getString(R.string.asteriskred);
                    } else {
                        hintStr = item.hint;
                    }

                    TextInputLayout hintTxt = holder.hint_txt;
                    hintTxt.setHint(hintStr);

                    Switch switch_btn = holder.switch_btn;

                    // The time row's dataStr looks like {"is_autoup":1,"autoup_time":"9:05"}. A
                    // null or empty dataStr leaves the switch and time text as the reused holder
                    // had them.
                    boolean isChecked = false;

                    try {
                        if(item.dataStr != null && !item.dataStr.isEmpty()) {
                            JSONObject data = new JSONObject(item.dataStr);

                            int intValue = data.getInt("is_autoup");

                            if(intValue == 1)
                                isChecked = true;

                            // data was parsed before this call. setChecked runs the holder's
                            // switch listener when the state changes, and that listener replaces
                            // item.dataStr with an empty autoup_time. The time below is therefore
                            // read from the parsed copy, which is then written back to the item.
                            switch_btn.setChecked(isChecked);
                            item.dataStr = data.toString();

                            if(!data.getString("autoup_time").isEmpty()) {
                                ((TimePickerViewHolder) viewHolder).input_txt.setText(data.getString("autoup_time"));
                            }
                        }

                    } catch (JSONException e) {
                    }

                    // The clear icon appears only when the item allows clearing and the row is
                    // enabled. A disabled row never shows it.
                    if(item.isShowClearIcon && item.isEnabled) {

                        hintTxt.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                    } else {

                        hintTxt.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    }

                    // As in select rows, clearing reports -1 with the item read at click time from
                    // the bind-time position.
                    hintTxt.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            ItemObj tmp = (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(-1, tmp);
                        }
                    });
                    break;
                }

                case 39: {
                    CompanyDescriptionViewHolder holder = (CompanyDescriptionViewHolder) viewHolder;
                    y = holder.cardView;

                    String hintStr;
                    if (item.isRequired) {
                        hintStr = item.hint + " " + this.resources.getString(R.string.asteriskred);
                    } else {
                        hintStr = item.hint;
                    }
                    holder.headerTitle_txt.setText(hintStr);

                    // A non-empty title becomes the text area's placeholder. Otherwise the
                    // layout's own hint stays.
                    if(!item.title.isEmpty()) {
                        holder.description_txt.setHint(item.title);
                    }

                    if(item.dataStr != null) {

                        holder.description_txt.setText(item.dataStr);
                    }

                    break;
                }

                case 40: {
                    TitleViewHolder holder = (TitleViewHolder) viewHolder;
                    y = holder.cardView;

                    String hintStr;
                    if (item.isRequired) {
                        hintStr = item.hint + " " + this.resources.getString(R.string.asteriskred);
                    } else {
                        hintStr = item.hint;
                    }
                    holder.headerTitle_txt.setText(hintStr);

                    TextInputEditText textInputEditText = holder.title_txt;

                    // The text is reset to empty when there is no value, so a reused holder shows
                    // nothing from its previous row.
                    if(item.dataStr != null && !item.dataStr.isEmpty()) {

                        textInputEditText.setText(item.dataStr);
                    } else {
                        textInputEditText.setText("");
                    }

                    // The bottom hint is made visible only when a title is present. An empty title
                    // hides it.
                    if(!item.title.isEmpty()) {

                        holder.bottom_hint_txt.setText(item.title);
                        holder.bottom_hint_txt.setVisibility(View.VISIBLE);
                    } else {
                        holder.bottom_hint_txt.setVisibility(View.GONE);
                    }

                    // Same inputType choice as input rows. Decimal title fields get no min/max
                    // filter, and because filters are never cleared here, this holder's filters
                    // are whatever the layout set.
                    if(item.inputType == 1) {

                        textInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if(item.inputType == 3) {

                        textInputEditText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
                    } else {

                        textInputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    break;
                }


                case 41: {
                    SocialLinkViewHolder holder = (SocialLinkViewHolder) viewHolder;
                    y = holder.cardView;

                    // The label shows the item's key placed between a fixed scheme prefix and a
                    // fixed suffix. The typed text alone goes into dataStr, without the label.
                    holder.label_txt.setText("https://"+item.key+".com/");

                    String hintStr;
                    if (item.isRequired) {
                        hintStr = item.hint + " " + this.resources.getString(R.string.asteriskred);
                    } else {
                        hintStr = item.hint;
                    }
                    holder.headerTitle_txt.setText(hintStr);

                    TextInputEditText textInputEditText = holder.title_txt;

                    if(item.dataStr != null && !item.dataStr.isEmpty()) {

                        textInputEditText.setText(item.dataStr);
                    } else {
                        textInputEditText.setText("");
                    }

                    if(item.inputType == 1) {

                        textInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if(item.inputType == 3) {

                        textInputEditText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
                    } else {

                        textInputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    break;
                }
            }

            if(y != null) {

                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) y.getLayoutParams();

                // margins depend on where the row sits inside its group
                if(item.rowPosition == 1) {
                    // With margin_s equal to m pixels: rowPosition 1 gives top 2, 4 gives top m, 2
                    // gives bottom 2, 5 gives bottom 9m, 3 gives 2 on top and bottom, and any
                    // other value gives 0. The sides are m, or 0 on label rows.
                    p.setMargins(marginResources, 2, marginResources, 0);
                } else if(item.rowPosition == 4)
                    p.setMargins(marginResources, marginResources, marginResources, 0);
                else if(item.rowPosition == 2)
                    p.setMargins(marginResources, 0, marginResources, 2);
                else if(item.rowPosition == 5)
                    p.setMargins(marginResources, 0, marginResources, marginResources*9);
                else if(item.rowPosition == 3)
                    p.setMargins(marginResources, 2, marginResources, 2);
                else
                    p.setMargins(marginResources, 0, marginResources, 0);

                // The layout params were changed in place, so a new layout pass is requested to
                // apply them.
                y.requestLayout();
                // valStatus must not be null. Only "error" paints the card with error_fill. Any
                // other value paints it white, which also clears the colour on a reused card.
                if(item.valStatus.equals("error")) {

                    y.setBackgroundColor(resources.getColor(R.color.error_fill));
                } else {

                    y.setBackgroundColor(resources.getColor(R.color.white));
                }

            }

            // The row is selected only when item.selectedIndex equals the position it is bound at.
            viewHolder.itemView.setSelected(item.selectedIndex == position);

            // Hidden rows still count in getItemCount and are given zero size. A row becomes
            // visible again only when it is rebound after isHidden is cleared, and it then gets
            // full width and wrapped height.
            if(item.isHidden) {

                viewHolder.itemView.setVisibility(View.GONE);
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            } else {

                viewHolder.itemView.setVisibility(View.VISIBLE);
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts filtered rows, including rows that are hidden.
        return this.filteredList.size();
    }

    /**
     * Header rows are clickable as a whole. A tap reports the holder's current adapter position
     * and its item.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            mTitle = (TextView) itemView.findViewById(R.id.title_txt);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Only the title is bound on checked headers. The checkbox gets no listener and no state here.
     */
    public class HeaderCheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkbox_btn;

        public HeaderCheckedViewHolder(View view) {
            super(view);

            this.title_txt = view.findViewById(R.id.title_txt);
            this.checkbox_btn = view.findViewById(R.id.checkbox_btn);
        }
    }

    /**
     * Single-line text or number field. Every change is stored in dataStr and reported.
     */
    public class InputViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private CardView cardView;

        public InputViewHolder(View view) {
            super(view);

            this.hint_txt = view.findViewById(R.id.hint_txt);
            this.title_txt = view.findViewById(R.id.title_txt);
            this.cardView = view.findViewById(R.id.cardview);

            this.title_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // A field holding only "0" is emptied. clear() runs this watcher again with
                    // empty text, so typing "0" stores and reports "" twice, once from the inner
                    // run and once from the outer. "05" entered as a whole is kept.
                    if ((s.toString().length() == 1) && (s.toString().startsWith("0"))) {
                        s.clear();
                    }

                    // The position is read when the text changes, so the write goes to the item
                    // the holder shows at that moment.
                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = s.toString();

                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Price field. The raw text is stored on every change, with no zero rule and no trimming.
     */
    public class PriceViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private CardView cardView;

        public PriceViewHolder(View view) {
            super(view);

            this.hint_txt = view.findViewById(R.id.hint_txt);
            this.title_txt = view.findViewById(R.id.title_txt);
            this.cardView = view.findViewById(R.id.cardview);

            this.title_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    ItemObj item = (ItemObj) filteredList.values().toArray()[getAdapterPosition()];
                    item.dataStr = s.toString();

                    onClick.onItemClick(getAdapterPosition(), item);
                }
            });
        }
    }


    /**
     * Multi-line description. Text is stored untrimmed, unlike title, company description and
     * social link rows.
     */
    public class DescriptionViewHolder extends RecyclerView.ViewHolder {
        private EditText description_txt;

        public DescriptionViewHolder(View view) {
            super(view);

            this.description_txt = view.findViewById(R.id.description_txt);
            this.description_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {

                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = editable.toString();

                    onClick.onItemClick(position, item);
                }
            });

            // let the text area scroll inside the list until the finger is lifted
            this.description_txt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() == R.id.description_txt) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }
                    // Returning false lets the EditText still handle the touch itself, such as
                    // cursor placement and its own scrolling.
                    return false;
                }
            });
        }
    }

    /**
     * Title field with a header and an optional bottom hint. The stored value is trimmed, so "
     * Flat " is saved as "Flat" while the field still shows the spaces.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private TextView headerTitle_txt;
        private TextView bottom_hint_txt;
        private CardView cardView;

        public TitleViewHolder(View view) {
            super(view);

            this.hint_txt = view.findViewById(R.id.hint_txt);
            this.title_txt = view.findViewById(R.id.title_txt);
            this.headerTitle_txt = view.findViewById(R.id.headerTitle_txt);
            this.cardView = view.findViewById(R.id.cardview);
            this.bottom_hint_txt = view.findViewById(R.id.bottom_hint_txt);

            this.title_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {

                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = editable.toString().trim();

                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Company description text area. The stored value is trimmed, and the touch handling matches
     * DescriptionViewHolder.
     */
    public class CompanyDescriptionViewHolder extends RecyclerView.ViewHolder {
        private EditText description_txt;
        private TextView headerTitle_txt;
        private CardView cardView;

        public CompanyDescriptionViewHolder(View view) {
            super(view);

            this.description_txt = view.findViewById(R.id.description_txt);
            this.headerTitle_txt = view.findViewById(R.id.headerTitle_txt);
            this.cardView = view.findViewById(R.id.cardview);

            this.description_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {

                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = editable.toString().trim();

                    onClick.onItemClick(position, item);
                }
            });

            // Same nested-scroll handling as the plain description area: the parent may not
            // intercept touches until ACTION_UP.
            this.description_txt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() == R.id.description_txt) {

                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }
                    return false;
                }
            });
        }
    }


    /**
     * Social link field. The trimmed text is stored as dataStr, and the fixed label set at bind
     * time is not part of it.
     */
    public class SocialLinkViewHolder extends RecyclerView.ViewHolder {
        private TextView label_txt;
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private TextView headerTitle_txt;
        private CardView cardView;

        public SocialLinkViewHolder(View view) {
            super(view);

            this.label_txt = view.findViewById(R.id.label_txt);
            this.hint_txt = view.findViewById(R.id.hint_txt);
            this.title_txt = view.findViewById(R.id.title_txt);
            this.headerTitle_txt = view.findViewById(R.id.headerTitle_txt);
            this.cardView = view.findViewById(R.id.cardview);

            this.title_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {

                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = editable.toString().trim();

                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Only views are looked up here. The checked listener is attached at bind time, because it
     * needs the bind-time position and must be detached while the state is restored.
     */
    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        private Switch switch_btn;
        private TextView title_txt;
        private CardView cardView;

        public SwitchViewHolder(View view) {
            super(view);

            this.title_txt = view.findViewById(R.id.title_txt);
            this.cardView = view.findViewById(R.id.cardview);
            this.switch_btn = view.findViewById(R.id.switch_btn);
        }
    }

    /**
     * Only reset_btn gets a listener, and that happens at bind time. The title and switch are
     * looked up but never filled.
     */
    public class ResetViewHolder extends RecyclerView.ViewHolder {
        private ImageButton reset_btn;
        private Switch switch_btn;
        private TextView title_txt;
        private CardView cardView;

        public ResetViewHolder(View view) {
            super(view);

            this.title_txt = view.findViewById(R.id.title_txt);
            this.cardView = view.findViewById(R.id.cardview);
            this.switch_btn = view.findViewById(R.id.switch_btn);
            this.reset_btn = view.findViewById(R.id.reset_btn);
        }
    }

    /**
     * Two linked number fields stored together as {"from":..,"to":..}. Each field writes back only
     * when it has focus, and its clear icon reports -1.
     */
    public class RangeViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hintFrom_txt;
        private TextInputEditText titleFrom_txt;
        private TextInputLayout hintTo_txt;
        private TextInputEditText titleTo_txt;
        private CardView cardView;

        public RangeViewHolder(View view) {
            super(view);

            this.hintFrom_txt = view.findViewById(R.id.hintFrom_txt);
            this.titleFrom_txt = view.findViewById(R.id.titleFrom_txt);
            this.hintTo_txt = view.findViewById(R.id.hintTo_txt);
            this.titleTo_txt = view.findViewById(R.id.titleTo_txt);
            this.cardView = view.findViewById(R.id.cardview);

            this.titleFrom_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // The focus check ignores text set during binding, which clears focus first.
                    // Typing "5" into the from field while the to field holds "10" stores
                    // {"from":"5","to":"10"}.
                    if(titleFrom_txt.isFocused()) {

                        try {

                            int position = getAdapterPosition();
                            ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                            JSONObject json = new JSONObject();
                            json.put("from", s.toString());
                            json.put("to", titleTo_txt.getText());

                            item.dataStr = json.toString();
                            onClick.onItemClick(position, item);
                        } catch (JSONException e) { }
                    }
                }
            });

            // Clearing the from side stores an empty "from", keeps the current "to" text, and
            // reports -1.
            this.hintFrom_txt.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        int position = getAdapterPosition();
                        ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                        JSONObject json = new JSONObject();
                        json.put("from", "");
                        json.put("to", titleTo_txt.getText());

                        item.dataStr = json.toString();
                        onClick.onItemClick(-1, item);

                    } catch (JSONException e) { }
                }
            });

            this.titleTo_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Mirror of the from watcher: only a focused to field writes back, and the
                    // current from text is kept beside it.
                    if(titleTo_txt.isFocused()) {

                        try {

                            int position = getAdapterPosition();
                            ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                            JSONObject json = new JSONObject();
                            json.put("from", titleFrom_txt.getText());
                            json.put("to", s.toString());

                            item.dataStr = json.toString();
                            onClick.onItemClick(position, item);
                        } catch (JSONException e) { }
                    }
                }
            });

            // Clearing the to side stores an empty "to", keeps the current "from" text, and
            // reports -1.
            this.hintTo_txt.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        int position = getAdapterPosition();
                        ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                        JSONObject json = new JSONObject();
                        json.put("from", titleFrom_txt.getText());
                        json.put("to", "");

                        item.dataStr = json.toString();
                        onClick.onItemClick(-1, item);

                    } catch (JSONException e) { }
                }
            });
        }
    }

    /**
     * Select field. A tap reports the current position and item, and picking the value is left to
     * the receiver.
     */
    public class SelectViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText input_txt;
        private CardView cardView;

        public SelectViewHolder(View view) {
            super(view);

            this.hint_txt = view.findViewById(R.id.hint_txt);
            this.input_txt = view.findViewById(R.id.input_txt);
            this.cardView = view.findViewById(R.id.cardview);

            this.input_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ItemObj item = (ItemObj) filteredList.values().toArray()[getAdapterPosition()];
                    onClick.onItemClick(getAdapterPosition(), item);
                }
            });
        }
    }

    /**
     * Time row with an enable switch. The switch shows or hides the time field, and a tap on the
     * field opens a 24-hour picker.
     */
    public class TimePickerViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText input_txt;
        private Switch switch_btn;
        private TextView header_txt;
        private CardView cardView;

        public TimePickerViewHolder(View view) {
            super(view);

            this.hint_txt = view.findViewById(R.id.hint_txt);
            this.header_txt = view.findViewById(R.id.header_txt);
            this.input_txt = view.findViewById(R.id.input_txt);
            this.switch_btn = view.findViewById(R.id.switch_btn);
            this.cardView = view.findViewById(R.id.cardview);

            this.input_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int position = getAdapterPosition();
                    showTimePickerDialog(input_txt);
                }
            });

            // Any switch change resets autoup_time to empty and shows the time field only while
            // the switch is on. Turning it on stores {"is_autoup":1,"autoup_time":""}. The final
            // setChecked passes the state the switch already has, so it does not fire again.
            this.switch_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    try {

                        int position = getAdapterPosition();
                        ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                        JSONObject json = new JSONObject();
                        json.put("is_autoup", isChecked ? 1 : 0);
                        json.put("autoup_time", "");

                        item.dataStr = json.toString();
                        onClick.onItemClick(position, item);

                        if(isChecked)
                            hint_txt.setVisibility(View.VISIBLE);
                        else
                            hint_txt.setVisibility(View.GONE);

                        switch_btn.setChecked(isChecked);
                    } catch (JSONException e) { }
                }
            });
        }

        /**
         * Text such as "9:05" or "14:30" seeds the dialog with that hour and minute. Text without
         * ":" seeds it with the current time. Both parts must parse as integers.
         */
        private void showTimePickerDialog(TextInputEditText input_txt) {
            int hourOfDay = 0, minute = 0;
            String currentDate = input_txt.getText().toString();

            String[] time = currentDate.split(":");

            if(time.length > 1) {

                hourOfDay = Integer.valueOf(time[0]);
                minute = Integer.valueOf(time[1]);
            } else {

                Calendar mCalendar = Calendar.getInstance();
                hourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
                minute = mCalendar.get(Calendar.MINUTE);
            }

            TimePickerDialog timePickerDialog = new TimePickerDialog(context,
                    new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker tp, int sHour, int sMinute) {
                            // Only minutes are zero-padded. 9 h 5 min becomes "9:05", 14 h 30 min
                            // becomes "14:30", and 7 h 0 min becomes "7:00".
                            String strHrsToShow = (sMinute < 10) ? "0" + sMinute : String.valueOf(sMinute);
                            String strTime = String.valueOf(sHour) + ":" + strHrsToShow;

                            try {

                                int position = getAdapterPosition();
                                ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                                JSONObject json = new JSONObject();
                                // After a pick, dataStr holds autoup_time and the switch's
                                // is_autoup.
                                json.put("is_autoup", switch_btn.isChecked() ? 1 : 0);
                                json.put("autoup_time", strTime);

                                item.dataStr = json.toString();
                                input_txt.setText(strTime);

                                onClick.onItemClick(position, item);
                            } catch (JSONException e) { }
                        }
                    }, hourOfDay, minute, true);
            timePickerDialog.show();
        }
    }

    /**
     * Plain label row. A tap anywhere on it reports the current position and item.
     */
    public class LabelViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CardView cardView;

        public LabelViewHolder(View view) {
            super(view);

            this.title_txt = view.findViewById(R.id.title_txt);
            this.cardView = view.findViewById(R.id.cardview);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Checkbox row. A tap on the row toggles the box, so row taps and box taps both go through the
     * single checked listener below.
     */
    public class LabelCheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkbox_btn;
        private CardView cardView;

        public LabelCheckedViewHolder(View view) {
            super(view);

            this.title_txt = view.findViewById(R.id.title_txt);
            this.checkbox_btn = view.findViewById(R.id.checkbox_btn);
            this.cardView = view.findViewById(R.id.cardview);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    checkbox_btn.toggle();
                }
            });

            this.checkbox_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    try {

                        int position = getAdapterPosition();
                        ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                        JSONObject json = new JSONObject();
                        // The id comes from the tag set at bind time and the name from the item
                        // title. A check stores, for example,
                        // {"status":true,"id":7,"name":"Balcony"} and reports.
                        json.put("status", compoundButton.isChecked());
                        json.put("id", compoundButton.getTag());
                        json.put("name", item.title);

                        item.dataStr = json.toString();
                        onClick.onItemClick(position, item);
                    } catch (JSONException e) { }
                }
            });
        }
    }

    /**
     * Logo picker row. The button hands the row's ImageView to the receiver through item.obj
     * before reporting.
     */
    public class ChooseLogoViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private Button choose_logo_btn;
        private ImageView user_image_img;
        private CardView cardView;

        public ChooseLogoViewHolder(View view) {
            super(view);

            this.title_txt = view.findViewById(R.id.title_txt);
            this.choose_logo_btn = view.findViewById(R.id.choose_logo_btn);
            this.user_image_img = view.findViewById(R.id.user_image_img);
            this.cardView = view.findViewById(R.id.cardview);

            choose_logo_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.obj = user_image_img;
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Banner picker row, like the logo row but with no card and no title. The banner ImageView is
     * passed in item.obj.
     */
    public class ChooseBannerViewHolder extends RecyclerView.ViewHolder {
        private Button choose_banner_btn;
        private ImageView banner_img;

        public ChooseBannerViewHolder(View view) {
            super(view);

            this.choose_banner_btn = view.findViewById(R.id.choose_banner_btn);
            this.banner_img = view.findViewById(R.id.banner_img);

            choose_banner_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.obj = banner_img;
                    onClick.onItemClick(position, item);
                }
            });
        }
    }


    /**
     * Divider row. It has no views or data to bind.
     */
    public class DividerViewHolder extends RecyclerView.ViewHolder {


        public DividerViewHolder(View view) {
            super(view);

        }
    }

    /**
     * Search row with its own nested suggestion list. Server suggestions fill adapterArray, and a
     * picked suggestion comes back through this holder's onItemClick.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder
            implements RecycleViewAdapter.OnItemClicked {

        private SearchView searchView_txt;
        public LinkedHashMap<String, ItemObj> items;
        private CardView cardView;

        private LinkedHashMap<String, JSONObject> categoryMap;
        private LinkedHashMap<String, JSONObject> typeMap;

        public ItemObj itemObj;
        public List<ItemObj> adapterArray = new ArrayList<ItemObj>();
        private JSONArray jsonArray;
        private JSONArray selectedData;
        private boolean isMultiple = false;

        private ListView searchListView;
        private RecycleViewAdapter adapter;
        private RecyclerView recyclerView;

        public SearchViewHolder(View view) {
            super(view);

            this.searchView_txt = view.findViewById(R.id.searchView_txt);
            this.cardView = view.findViewById(R.id.cardview);
            // setApp must have been called before the first search row is created, since app is
            // read here without a check.
            this.categoryMap = app.getMapData("category");
            this.typeMap = app.getMapData("type");

            // The nested adapter is given adapterArray itself, so clearing or refilling that list
            // changes what it shows once notified.
            this.adapter = new RecycleViewAdapter(context, this.adapterArray);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            this.recyclerView = view.findViewById(R.id.recycleView);
            this.recyclerView.setLayoutManager(mLayoutManager);
            this.recyclerView.setItemAnimator(new DefaultItemAnimator());
            this.adapter.setOnClick(this);
            this.recyclerView.setAdapter(adapter);

            searchView_txt.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean b) {

                    // Gaining focus with text re-fetches suggestions for it. Gaining focus with an
                    // empty query empties the suggestion list.
                    if (b && searchView_txt.getQuery().length() > 0) {
                        getAutoSuggestions(searchView_txt.getQuery().toString());
                    }

                    if (b && searchView_txt.getQuery().length() < 1) {

                        adapterArray.clear();
                        adapter.setData(adapterArray);
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            searchView_txt.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

                @Override
                public boolean onQueryTextChange(String queryString) {

                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                    // Suggestions are fetched only while valStatus is empty. An emptied query
                    // resets dataStr to null, sets anyChoiceStr to "on" and reports, so clearing
                    // the box clears the stored value.
                    if(item.valStatus.isEmpty()) {

                        getAutoSuggestions(queryString);
                    }

                    if (queryString.isEmpty()) {
                        item.dataStr = null;
                        item.anyChoiceStr = "on";
                        onClick.onItemClick(position, item);
                    }

                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {

                    // Submitting stores the typed text as the value, hides the suggestions, drops
                    // focus and reports.
                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                    adapterArray.clear();
                    adapter.setData(adapterArray);
                    adapter.notifyDataSetChanged();

                    item.dataStr = searchView_txt.getQuery().toString();
                    item.anyChoiceStr = "on";

                    searchView_txt.clearFocus();
                    onClick.onItemClick(position, item);
                    return false;
                }
            });
        }


        /**
         * Each result must have cat, type_id and title. The type and category names, lower-cased
         * and joined around a separator character, become the filter line of a new type 32 item
         * keyed "suggestion_" plus its index, which keeps the full result JSON in dataStr. A
         * JSONException ends the loop before the nested adapter is notified.
         */
        private void setSuggestions(JSONArray data) {
            try {

                JSONArray searchResultsArray = data;
                JSONObject results;
                adapterArray.clear();

                for (int c=0; c < searchResultsArray.length(); c++) {
                    results = searchResultsArray.getJSONObject(c);

                    JSONObject category = this.categoryMap.get(results.getString("cat"));

                    JSONObject type = this.typeMap.get(results.getString("type_id"));

                    String filterStr = type.getString("name").toLowerCase() + " "+(char)8250+ " " + category.getString("name").toLowerCase();

                    ItemObj searchItemObj = new ItemObj(filterStr, results.getString("title"), 32, "suggestion_" + c, false, false, -1);

                    searchItemObj.dataStr = results.toString();

                    adapterArray.add(searchItemObj);
                }

                adapter.setData(this.adapterArray);
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {}
        }

        /**
         * An empty query clears the list without a request. Otherwise the query is sent as
         * parameter q. Only a JSON object response with a "suggestions" array updates the list,
         * while array responses and failures leave the previous suggestions showing.
         */
        private void getAutoSuggestions(String q) {

            if(q.isEmpty()) {

                setSuggestions(new JSONArray());
                return;
            }

            RequestParams params = new RequestParams();
            params.put("q", q);

            ApiRestClient.getRaw("/public/suggest?nocat=1 ", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray timeline) { }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                    try {
                        if(response != null && response.has("suggestions")) {

                            JSONArray searchResultsArray = response.getJSONArray("suggestions");
                            setSuggestions(searchResultsArray);
                        }
                    } catch (JSONException e) {

                        return;
                    }
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String str, Throwable throwable) {
                }
            });
        }

        /**
         * Called by the nested adapter when a suggestion is picked. That suggestion's title
         * becomes this row's dataStr and its full result JSON becomes filterStr, then the list is
         * closed and this row's position is reported.
         */
        @Override
        public void onItemClick(int position, ItemObj itemObj) {

            int adapterPosition = getAdapterPosition();
            ItemObj item = (ItemObj) filteredList.values().toArray()[adapterPosition];

            adapterArray.clear();
            adapter.setData(adapterArray);
            adapter.notifyDataSetChanged();

            item.dataStr = itemObj.title;
            item.filterStr = itemObj.dataStr;

            searchView_txt.clearFocus();
            onClick.onItemClick(adapterPosition, item);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();

                LinkedHashMap<String, ItemObj> resultList = list;
                if (charString.isEmpty()) {

                    resultList = list;
                } else {

                    LinkedHashMap<String, ItemObj> filteredLinkedHashMap = new LinkedHashMap<>();

                    Set<Map.Entry<String, ItemObj>> set = list.entrySet();
                    Iterator<Map.Entry<String, ItemObj>> iterator = set.iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, ItemObj> post = (Map.Entry<String, ItemObj>) iterator.next();
                        ItemObj tObj = post.getValue();

                        if (tObj.type != 0) {

                            if (tObj.title.toLowerCase().contains(charString.toLowerCase())) {
                                // Results are keyed by the item's own key, not the map key. Two
                                // items with the same key collapse into the later one.
                                filteredLinkedHashMap.put(tObj.key, tObj);
                            }
                        }

                        resultList = filteredLinkedHashMap;
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces filteredList and rebinds every row. From then on, all positions index
                // the filtered map.
                filteredList = (LinkedHashMap<String, ItemObj>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Photo area row. When the context's class simple name is EditAdActivity, that activity fills
     * the photo wrapper as the holder is created. The add button passes the FlowLayout in item.obj
     * and reports.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        private FlowLayout flowLayout;
        private LinearLayout addPhotoLayout;
        private CardView cardView;

        public PhotoViewHolder(View view) {
            super(view);

            this.cardView = view.findViewById(R.id.cardview);
            this.addPhotoLayout = view.findViewById(R.id.addPhotoLayout);
            this.flowLayout = view.findViewById(R.id.photoWrapper);

            if(context.getClass().getSimpleName().equals("EditAdActivity")) {

                EditAdActivity activity = (EditAdActivity) context;
                activity.addInitialPhotos(this.flowLayout);
            }

            addPhotoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.obj = flowLayout;
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Video link row. Typed text is checked after a pause and validated on the server, and
     * isVideoFired marks a validation request in flight.
     */
    public class YoutubeViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private ImageView youtube_thumbnail;
        private ImageButton clear_btn;
        private CardView cardView;
        private boolean isVideoFired = false;

        public YoutubeViewHolder(View view) {
            super(view);

            this.cardView = view.findViewById(R.id.cardview);
            this.hint_txt = view.findViewById(R.id.hint_txt);
            this.title_txt = view.findViewById(R.id.title_txt);
            this.youtube_thumbnail = view.findViewById(R.id.youtube_thumbnail);
            this.clear_btn = view.findViewById(R.id.clear_btn);

            this.title_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // Both fields belong to this watcher. Each change cancels the pending check and
                // schedules a new one 500 ms later, so a burst of typing runs the check once, 500
                // ms after the last keystroke.
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable workRunnable;

                @Override
                public void afterTextChanged(final Editable s) {

                    handler.removeCallbacks(workRunnable);
                    // Position and item are captured at keystroke time, not when the delayed check
                    // runs.
                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                    workRunnable = new Runnable() {
                        @Override
                        public void run() {
                            String str = s.toString();

                            // Non-empty text is examined only while no validation is in flight. A
                            // link accepted by Utilities.isYoutubeUrl is stored and reported, then
                            // sent for validation. Anything else hides the preview and clear
                            // button.
                            if (!str.isEmpty() && !isVideoFired) {

                                if(Utilities.isYoutubeUrl(str)) {

                                    item.dataStr = str;
                                    onClick.onItemClick(position, item);

                                    youtubeLinkPressed(item, position, youtube_thumbnail, title_txt);
                                } else {

                                    youtube_thumbnail.setVisibility(View.GONE);
                                    clear_btn.setVisibility(View.GONE);
                                }
                            } else {

                                youtube_thumbnail.setVisibility(View.GONE);
                                clear_btn.setVisibility(View.GONE);
                            }
                        }
                    };

                    handler.postDelayed(workRunnable, 500);
                }
            });

            // The end icon and the clear button do the same thing: unlock and empty the field,
            // drop dataStr and selectedData, pass the row view in item.obj, and report.
            this.hint_txt.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    youtube_thumbnail.setVisibility(View.GONE);
                    clear_btn.setVisibility(View.GONE);
                    title_txt.setEnabled(true);
                    title_txt.setText("");

                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = null;
                    item.selectedData = null;
                    item.obj = itemView;

                    onClick.onItemClick(position, item);
                }
            });

            this.clear_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    youtube_thumbnail.setVisibility(View.GONE);
                    clear_btn.setVisibility(View.GONE);
                    title_txt.setEnabled(true);
                    title_txt.setText("");

                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = null;
                    item.selectedData = null;
                    item.obj = itemView;

                    onClick.onItemClick(position, item);
                }
            });
        }

        /**
         * Posts the stored link to the validation endpoint. When the outcome is "success", the
         * returned data is loaded as the thumbnail, the field is locked, the clear button is
         * shown, and the same item is reported again. Failures and object responses clear the
         * in-flight flag.
         */
        public void youtubeLinkPressed(final ItemObj itemObj, final int position, final ImageView thumbnail, final TextInputEditText title_txt) {

            if(!isVideoFired)
                isVideoFired = true;

            JSONObject body = new JSONObject();
            try {

                body.put("url", itemObj.dataStr);
            } catch (JSONException e) { }

            ApiRestClient.postJsonBodyRaw(context, "/public/validate/youtube", body, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, org.json.JSONArray json) { }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, java.lang.Throwable throwable, org.json.JSONObject errorResponse) {
                    isVideoFired = false;
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, java.lang.String str, java.lang.Throwable throwable) {
                    isVideoFired = false;
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {

                    try {

                        if(response != null && response.has("outcome")) {

                            String outcome = response.getString("outcome");
                            if(outcome.equals("success")) {

                                String thumbnailStr = response.getString("data");

                                Ion.with(thumbnail)
                                        .placeholder(R.drawable.no_image)
                                        .error(R.drawable.no_image)
                                        .load(thumbnailStr);

                                thumbnail.setVisibility(View.VISIBLE);
                                title_txt.setEnabled(false);
                                clear_btn.setVisibility(View.VISIBLE);

                                onClick.onItemClick(position, itemObj);
                            }
                        }
                    } catch (JSONException e) {  }

                    isVideoFired = false;
                }
            });
        }
    }

    /**
     * Submit button row. A tap reports the current position and item, and the button text comes
     * from the item title at bind time.
     */
    public class PostAdHolder extends RecyclerView.ViewHolder {
        private Button postad_btn;

        public PostAdHolder(View view) {
            super(view);

            this.postad_btn = view.findViewById(R.id.postad_btn);

            this.postad_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Add button row. A tap reports the current position and item, while binding only sets the
     * card margins and colour.
     */
    public class AddUserPhoneHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private Button add_btn;

        public AddUserPhoneHolder(View view) {
            super(view);

            this.cardView = view.findViewById(R.id.cardview);
            this.add_btn = view.findViewById(R.id.button_btn);

            this.add_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, item);
                }
            });
        }
    }


    /**
     * Map row. WebViewTouchClickListener decides when a touch on the WebView counts as a click,
     * and only then is the row reported.
     */
    public class MapViewHolder extends RecyclerView.ViewHolder {
        private WebView mapView;
        private CardView cardView;

        public MapViewHolder(View view) {
            super(view);

            this.mapView = view.findViewById(R.id.mapView);
            this.cardView = view.findViewById(R.id.cardview);

            this.mapView.setOnTouchListener(new WebViewTouchClickListener(context,
                    new WebViewTouchClickListener.TouchClickCallBack() {
                        @Override
                        public void isClicked() {

                            int position = getAdapterPosition();
                            ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(position, item);
                        }
                    }));
        }
    }

    /**
     * Loads the logo or banner bitmap in the background. dataStr is nulled only after the image is
     * shown in the row still bound at position, so later binds do not load it again. After an
     * exception, dataStr stays set and the next bind tries again.
     */
    private void loadImageOnce(final ItemObj item, final RecyclerView.ViewHolder holder, final ImageView target, final int position) {
        // The callback runs after the bind has returned, so the holder's position is compared when
        // the image arrives, not when the load starts.
        Ion.with(this.context)
                .load(item.dataStr)
                .withBitmap()
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap bitmap) {
                        if (e != null) {
                            e.printStackTrace();
                        } else if (holder.getAdapterPosition() == position) {
                            target.setImageBitmap(bitmap);
                            item.dataStr = null;
                        }
                    }
                });
    }

    /**
     * Must be called before any row can fire an event, because no holder checks onClick for null.
     */
    public void setOnClick(OnItemClicked onItemClicked) {
        this.onClick = onItemClicked;
    }

}
