/*
 * Turns an ordered map of ItemObj rows into a list of form controls, where each row's int type
 * picks both a layout and a holder class. Every edit, tap or toggle writes the row's current value
 * back into its ItemObj (mostly into dataStr as plain text or a small JSON string) and then hands
 * that ItemObj and its position to the single OnItemClicked listener. onBindViewHolder does the
 * reverse: it pushes stored values into recycled views, sets card margins from rowPosition and
 * tints rows whose valStatus is "error". Every position lookup goes through filteredList, which
 * the Filter can replace with a title-matched subset. setOnClick must run before any row reports,
 * and setApp must run before a search row is created, because both fields are used without null
 * checks.
 */
package com.selbevia.housekg.adapters;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.EditAdActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.InputFilterMinMax;
import com.selbevia.housekg.helpers.WebViewTouchClickListener;
import com.selbevia.housekg.models.BasicMapView;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Positions index filteredList's values in insertion order. Each lookup copies the values into a
 * fresh array and indexes it, so lookups cost time proportional to the row count, and a
 * NO_POSITION result of -1 from getAdapterPosition would index out of range.
 */
public class PostAdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Complete set of rows. The filter always searches this map, and setData replaces it together
     * with filteredList.
     */
    private LinkedHashMap<String, ItemObj> list;
    /**
     * Rows currently displayed. At first it is the same map object as list, so edits made through
     * a holder change the ItemObj that both maps share. publishResults replaces it with a filtered
     * copy.
     */
    private LinkedHashMap<String, ItemObj> filteredList;
    /**
     * Ids that count as checked when type-12 rows are bound. Only the three-argument constructor
     * sets it; when it is null, every such row binds unchecked.
     */
    private JSONArray selectedData;
    private Resources resources;
    /**
     * Receives every row event. Clear actions (the range end icons, the select clear icon and the
     * time-picker end icon) pass -1 instead of the row's position, so the listener can tell a
     * clear from an edit.
     */
    private PostAdAdapter.OnItemClicked onClick;
    private Context context;
    /**
     * Supplies the category and type maps that SearchViewHolder reads in its constructor, so it
     * must be set before a type-31 row is created.
     */
    private SharedData app;
    /**
     * Controls the price-deviation row. When false, that row's switch is forced back off and a tap
     * on its image is reported instead.
     */
    private boolean isHousePlus = false;

    /**
     * Called after the holder has already written the new value into the ItemObj, so the listener
     * can read dataStr, obj or filterStr directly.
     */
    public interface OnItemClicked {
        void onItemClick(int position, ItemObj itemObj);
    }

    /**
     * Used when no rows start out preselected; selectedData stays null, so checkbox-label rows
     * bind unchecked.
     */
    public PostAdAdapter(Context context, LinkedHashMap<String, ItemObj> list) {
        this.context = context;
        this.list = list;
        // Aliased rather than copied, so the unfiltered view and the full list share the same map
        // until a filter runs.
        this.filteredList = list;
        resources = context.getResources();
    }

    /**
     * Also takes a JSON array of objects with an "id" key; type-12 rows whose id appears in it are
     * bound as checked.
     */
    public PostAdAdapter(Context context, LinkedHashMap<String, ItemObj> list, JSONArray selectedData) {
        this.context = context;
        this.list = list;
        this.filteredList = list;
        this.selectedData = selectedData;
        resources = context.getResources();
    }

    /**
     * Holds views only. Its checked-change listener is attached in onBindViewHolder because that
     * listener needs the bound position.
     */
    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private TextView hint_txt;
        private CardView cardView;
        private Switch switch_btn;

        public SwitchViewHolder(View view) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            hint_txt = view.findViewById(R.id.hint_txt);
            cardView = view.findViewById(R.id.cardview);
            switch_btn = view.findViewById(R.id.switch_btn);
        }
    }

    /**
     * Photo row. The FlowLayout is passed out to the listener so the caller can put thumbnails
     * into this particular row.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout addPhotoLayout;
        private FlowLayout flowLayout;
        private CardView cardView;

        public PhotoViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cardview);
            addPhotoLayout = view.findViewById(R.id.addPhotoLayout);
            flowLayout = view.findViewById(R.id.photoWrapper);
            // Runs once per holder creation, not once per bind. The check compares the simple
            // class name, so only an activity class with exactly that name gets its initial photos
            // added into this flow layout.
            if (context.getClass().getSimpleName().equals("EditAdActivity")) {
                ((EditAdActivity) context).addInitialPhotos(flowLayout);
            }
            // Before reporting, the add-photo tap stores the FlowLayout in menuItem.obj; this is
            // how the listener learns which container to fill.
            addPhotoLayout.setOnClickListener(v -> {
                int position = getAdapterPosition();
                ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                menuItem.obj = flowLayout;
                onClick.onItemClick(position, menuItem);
            });
        }
    }

    /**
     * Button row that only reports its ItemObj; it writes no data into the row.
     */
    public class AddUserPhoneHolder extends RecyclerView.ViewHolder {
        private Button add_btn;
        private CardView cardView;

        public AddUserPhoneHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cardview);
            add_btn = view.findViewById(R.id.button_btn);
            add_btn.setOnClickListener(v -> {
                int position = getAdapterPosition();
                ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                onClick.onItemClick(position, menuItem);
            });
        }
    }

    /**
     * Holds the submit button and the terms text. Bind sets the button label and shows the terms
     * only for the row keyed "postad".
     */
    public class PostAdHolder extends RecyclerView.ViewHolder {
        private Button postad_btn;
        private TextView terms_agreement_txt;

        public PostAdHolder(View view) {
            super(view);
            postad_btn = view.findViewById(R.id.postad_btn);
            terms_agreement_txt = view.findViewById(R.id.terms_agreement_txt);
            postad_btn.setOnClickListener(v -> {
                int position = getAdapterPosition();
                ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                onClick.onItemClick(position, menuItem);
            });
        }
    }

    /**
     * WebViewTouchClickListener decides when a touch on the map counts as a click; the lambda
     * reports the row each time that listener invokes it.
     */
    public class MapViewHolder extends RecyclerView.ViewHolder {
        private WebView mapView;
        private CardView cardView;

        public MapViewHolder(View view) {
            super(view);
            mapView = view.findViewById(R.id.mapView);
            cardView = view.findViewById(R.id.cardview);
            mapView.setOnTouchListener(new WebViewTouchClickListener(context, () -> {
                int position = getAdapterPosition();
                ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                onClick.onItemClick(position, menuItem);
            }));
        }
    }

    /**
     * Taps anywhere on the row report it unchanged; bind decides which part of the title is shown.
     */
    public class LabelViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CardView cardView;

        public LabelViewHolder(View view) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            cardView = view.findViewById(R.id.cardview);
            view.setOnClickListener(v -> {
                int position = getAdapterPosition();
                ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                onClick.onItemClick(position, menuItem);
            });
        }
    }

    /**
     * Display-only checkbox header. No listener is attached, and bind sets only its title.
     */
    public class HeaderCheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkbox_btn;

        public HeaderCheckedViewHolder(View view) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            checkbox_btn = view.findViewById(R.id.checkbox_btn);
        }
    }

    /**
     * Checkbox row whose state is sent to the listener as JSON carrying the row's numeric id.
     */
    public class LabelCheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkbox_btn;
        private CardView cardView;

        public LabelCheckedViewHolder(View view) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            checkbox_btn = view.findViewById(R.id.checkbox_btn);
            cardView = view.findViewById(R.id.cardview);
            // A tap on the row toggles the box, which fires the listener below, so row taps and
            // direct checkbox taps follow the same path.
            view.setOnClickListener(v -> {
                checkbox_btn.toggle();
            });
            // Bind calls setChecked without detaching this listener, so any bind that changes the
            // box's state also runs this code and reports a status for that row.
            checkbox_btn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    JSONObject jsonObject;
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];

                    jsonObject = new JSONObject();
                    // Builds status, id and name. The id comes from the tag that bind set from
                    // dataStr. For example, checking a row with tag 7 and title "Balcony" yields
                    // {"status":true,"id":7,"name":"Balcony"}.
                    jsonObject.put("status", buttonView.isChecked());
                    jsonObject.put("id", buttonView.getTag());
                    jsonObject.put("name", menuItem.title);

                    // Overwrites the {"id":…} JSON that bind read from dataStr. The new object
                    // keeps "id", so the next bind's getInt("id") still finds it.
                    menuItem.dataStr = jsonObject.toString();
                    onClick.onItemClick(position, menuItem);
                } catch (JSONException e) {}
            });
        }
    }

    /**
     * Range row with two editable ends. dataStr holds {"from":…,"to":…}, and each edit writes both
     * ends.
     */
    public class RangeViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;

        private TextInputLayout hintFrom_txt;
        private TextInputEditText titleFrom_txt;
        private TextInputLayout hintTo_txt;
        private TextInputEditText titleTo_txt;


        public RangeViewHolder(View view) {
            super(view);
            hintFrom_txt = view.findViewById(R.id.hintFrom_txt);
            titleFrom_txt = view.findViewById(R.id.titleFrom_txt);
            hintTo_txt = view.findViewById(R.id.hintTo_txt);
            titleTo_txt = view.findViewById(R.id.titleTo_txt);
            cardView = view.findViewById(R.id.cardview);

            titleFrom_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Reacts only while this field has focus. Bind clears focus before calling
                    // setText, so restoring values does not report back.
                    if (titleFrom_txt.isFocused()) {
                        try {
                            int position = getAdapterPosition();
                            ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                            JSONObject jsonObject;

                            jsonObject = new JSONObject();
                            jsonObject.put("from", s.toString());
                            // The other end is read live from its field, so the stored JSON always
                            // carries both bounds, even when only one was typed.
                            jsonObject.put("to", titleTo_txt.getText());

                            menuItem.dataStr = jsonObject.toString();
                            onClick.onItemClick(position, menuItem);
                        } catch (JSONException e) {}
                    }
                }
            });

            // The end icon stores an empty "from" and reports with position -1. It does not clear
            // the field's own text.
            hintFrom_txt.setEndIconOnClickListener(v -> {
                try {
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                    JSONObject jsonObject;
                    jsonObject = new JSONObject();
                    jsonObject.put("from", "");
                    jsonObject.put("to", titleTo_txt.getText());

                    menuItem.dataStr = jsonObject.toString();
                    onClick.onItemClick(-1, menuItem);
                } catch (JSONException e) {}
            });

            // Mirror of the "from" watcher: the "to" side is taken from the typed text and "from"
            // is read from the other field.
            titleTo_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The same focus guard as the "from" side keeps bind-time setText calls from
                    // producing reports.
                    if (titleTo_txt.isFocused()) {
                        try {
                            int position = getAdapterPosition();
                            ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                            JSONObject jsonObject;

                            jsonObject = new JSONObject();
                            jsonObject.put("from", titleFrom_txt.getText());
                            jsonObject.put("to", s.toString());

                            menuItem.dataStr = jsonObject.toString();
                            onClick.onItemClick(position, menuItem);
                        } catch (JSONException e) {}
                    }
                }
            });

            // Clears only the stored "to" value and reports -1; the typed text stays in the view.
            hintTo_txt.setEndIconOnClickListener(v -> {
                try {
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                    JSONObject jsonObject;
                    jsonObject = new JSONObject();
                    jsonObject.put("from", titleFrom_txt.getText());
                    jsonObject.put("to", "");

                    menuItem.dataStr = jsonObject.toString();
                    onClick.onItemClick(-1, menuItem);
                } catch (JSONException e) {}
            });
        }
    }

    /**
     * Spacer row with no views to bind and no listener.
     */
    public class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Section header whose whole view reports taps; bind sets only its title text.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;

        public HeaderViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.title_txt);
            view.setOnClickListener(v -> {
                int position = getAdapterPosition();
                ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                onClick.onItemClick(position, menuItem);
            });
        }
    }

    /**
     * Select row. Tapping the field reports the row, while the text shown always comes from
     * menuItem.title at bind time.
     */
    public class SelectViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText input_txt;
        private CardView cardView;

        public SelectViewHolder(View view) {
            super(view);
            hint_txt = view.findViewById(R.id.hint_txt);
            input_txt = view.findViewById(R.id.input_txt);
            cardView = view.findViewById(R.id.cardview);
            input_txt.setOnClickListener(v -> {
                int position = getAdapterPosition();
                ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                onClick.onItemClick(position, menuItem);
            });
        }
    }

    /**
     * Link row. Typed text is debounced, checked by Utilities.isYoutubeUrl, and then validated by
     * the server, which returns a thumbnail URL.
     */
    public class YoutubeViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private CardView cardView;
        private ImageView youtube_thumbnail;
        private ImageButton clear_btn;
        /**
         * True while a validation request is in flight. The debounced check skips new requests
         * while it is set, and every response path resets it.
         */
        private boolean isVideoFired = false;

        public YoutubeViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cardview);
            hint_txt = view.findViewById(R.id.hint_txt);
            title_txt = view.findViewById(R.id.title_txt);
            youtube_thumbnail = view.findViewById(R.id.youtube_thumbnail);
            clear_btn = view.findViewById(R.id.clear_btn);

            title_txt.addTextChangedListener(new TextWatcher() {
                // Main-looper handler used for debouncing; workRunnable holds the single pending
                // check.
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable workRunnable;

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Cancels the pending check so that only the last edit in a burst runs. For
                    // example, three keystrokes 100 ms apart schedule three checks, two are
                    // removed, and one runs 500 ms after the last keystroke.
                    handler.removeCallbacks(workRunnable);
                    int position = getAdapterPosition();
                    // The position and ItemObj are captured when the edit happens and reused when
                    // the delayed runnable runs.
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];

                    workRunnable = () -> {
                        String url = editable.toString();
                        // A non-empty link that passes the URL check is stored and reported before
                        // validation starts. An empty text, an invalid link or a request already
                        // in flight instead hides the thumbnail and the clear button.
                        if (!url.isEmpty() && !isVideoFired && Utilities.isYoutubeUrl(url)) {
                            menuItem.dataStr = url;
                            onClick.onItemClick(position, menuItem);
                            youtubeLinkPressed(menuItem, position, youtube_thumbnail, title_txt);
                        } else {
                            youtube_thumbnail.setVisibility(View.GONE);
                            clear_btn.setVisibility(View.GONE);
                        }
                    };
                    handler.postDelayed(workRunnable, 500);
                }
            });

            hint_txt.setEndIconOnClickListener(v -> {
                youtube_thumbnail.setVisibility(View.GONE);
                clear_btn.setVisibility(View.GONE);
                title_txt.setEnabled(true);
                // Setting empty text re-enters the watcher above, which after its delay takes the
                // hide branch because the URL is empty.
                title_txt.setText("");
                int position = getAdapterPosition();
                ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                // Nulling both fields makes the next bind show an editable field with no
                // thumbnail, since bind decides from selectedData.
                menuItem.dataStr = null;
                menuItem.selectedData = null;
                // The row's root view is handed to the listener through obj, just as the clear
                // button below does.
                menuItem.obj = view;
                onClick.onItemClick(position, menuItem);
            });

            // Performs the same reset as the end icon, so either control fully clears the stored
            // link and thumbnail state.
            clear_btn.setOnClickListener(v -> {
                youtube_thumbnail.setVisibility(View.GONE);
                clear_btn.setVisibility(View.GONE);
                title_txt.setEnabled(true);
                title_txt.setText("");
                int position = getAdapterPosition();
                ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                menuItem.dataStr = null;
                menuItem.selectedData = null;
                menuItem.obj = view;
                onClick.onItemClick(position, menuItem);
            });
        }

        /**
         * Posts the stored URL to the validation endpoint. On an outcome of "success" it loads the
         * returned thumbnail, locks the field, shows the clear button and reports the row a second
         * time; any other response only resets the in-flight flag.
         */
        public void youtubeLinkPressed(ItemObj itemObj, int position, ImageView view, TextInputEditText title_txt) {

            // Marks a request as in flight so the debounced watcher will not start a second one.
            if (!isVideoFired) {
                isVideoFired = true;
            }

            JSONObject jsonObject = new JSONObject();
            try {
                // If the put fails, the empty object is still posted.
                jsonObject.put("url", itemObj.dataStr);
            } catch (JSONException e) {}

            ApiRestClient.postJsonBodyRaw(context, "/public/validate/youtube", jsonObject, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {}

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    // Both failure paths reset the flag so a later edit can try validation again.
                    isVideoFired = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                    isVideoFired = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Only an object with "outcome" equal to "success" is accepted; other
                        // outcomes leave the field editable.
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            // "data" is taken to be the thumbnail image URL and is handed straight
                            // to Ion.
                            String youtube_thumbnail = response.getString("data");

                            // The same no_image drawable serves as both placeholder and error
                            // image, so a failed thumbnail still shows a box.
                            com.koushikdutta.ion.Ion.with(view)
                                    .placeholder(R.drawable.no_image)
                                    .error(R.drawable.no_image)
                                    .load(youtube_thumbnail);

                            view.setVisibility(View.VISIBLE);

                            // Locking the field stops further edits and watcher runs until one of
                            // the clear controls re-enables it.
                            title_txt.setEnabled(false);
                            clear_btn.setVisibility(View.VISIBLE);

                            // Reports the ItemObj again. This method has not changed it, so the
                            // listener sees the same dataStr as in the earlier report.
                            onClick.onItemClick(position, itemObj);
                        }
                    } catch (JSONException e) {}
                    // Runs after both the success path and a JSONException, so the flag never
                    // stays set after an object response.
                    isVideoFired = false;
                }
            });
        }
    }

    /**
     * Free-form input row. Bind chooses the keyboard and range filter from inputType.
     */
    public class InputViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private CardView cardView;

        public InputViewHolder(View view) {
            super(view);
            hint_txt = view.findViewById(R.id.hint_txt);
            title_txt = view.findViewById(R.id.title_txt);
            cardView = view.findViewById(R.id.cardview);
            title_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A lone leading "0" is removed, so a typed value cannot begin with zero.
                    // Pasted "05" has length 2 and is kept. Clearing re-enters this watcher with
                    // empty text, so the listener sees "".
                    if (s.toString().length() == 1 && s.toString().startsWith("0")) {
                        s.clear();
                    }
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                    // Writes on every change, including bind's own setText, which therefore
                    // reports the restored value back to the listener.
                    menuItem.dataStr = s.toString();
                    onClick.onItemClick(position, menuItem);
                }
            });
        }
    }

    /**
     * Price row that stores text exactly as typed, without trimming or leading-zero handling.
     */
    public class PriceViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private CardView cardView;

        public PriceViewHolder(View view) {
            super(view);
            hint_txt = view.findViewById(R.id.hint_txt);
            title_txt = view.findViewById(R.id.title_txt);
            cardView = view.findViewById(R.id.cardview);
            title_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                    menuItem.dataStr = s.toString();
                    onClick.onItemClick(position, menuItem);
                }
            });
        }
    }

    /**
     * Multiline text area that writes its raw text on every change.
     */
    public class DescriptionViewHolder extends RecyclerView.ViewHolder {
        private EditText description_txt;

        public DescriptionViewHolder(View view) {
            super(view);
            description_txt = view.findViewById(R.id.description_txt);
            description_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                    menuItem.dataStr = s.toString();
                    onClick.onItemClick(position, menuItem);
                }
            });
            // While a finger is down, the parent is asked not to intercept touches, so the text
            // area can scroll its own content inside the scrolling list. The request is released
            // on ACTION_UP.
            description_txt.setOnTouchListener((v, event) -> {
                if (v.getId() ==R.id.description_txt){
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Masking strips the pointer-index bits, so ACTION_UP is still matched when
                    // several pointers are down.
                    switch (event.getAction()&MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning false leaves the EditText to handle the touch normally, including
                // cursor placement.
                return false;
            });
        }
    }

    /**
     * Search row with an inline suggestion list. It listens to its own nested adapter's clicks so
     * that a tapped suggestion can be copied into the outer row.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder implements RecycleViewAdapter.OnItemClicked {
        private SearchView searchView_txt;
        private CardView cardView;
        private LinkedHashMap<String, JSONObject> categoryMap;
        private LinkedHashMap<String, JSONObject> typeMap;
        private JSONArray jsonArray;

        private RecyclerView recyclerView;
        private RecycleViewAdapter adapter;
        /**
         * The list object is shared with the nested adapter. It is cleared or refilled in place
         * and then passed again through setData before each notify.
         */
        public List<ItemObj> adapterArray = new ArrayList<>();
        public ItemObj itemObj;

        private ListView searchListView;
        private JSONArray selectedData;
        public LinkedHashMap<String, ItemObj> items;
        private boolean isMultiple = false;

        public SearchViewHolder(View view) {
            super(view);
            searchView_txt = view.findViewById(R.id.searchView_txt);
            cardView = view.findViewById(R.id.cardview);

            // Lookup maps keyed by the string ids found in a suggestion's "cat" and "type_id"
            // fields. They are read once per holder, which is why app must already be set here.
            categoryMap = app.getMapData("category");
            typeMap = app.getMapData("type");

            adapter = new RecycleViewAdapter(context, (List<ItemObj>) adapterArray);

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
            recyclerView = view.findViewById(R.id.recycleView);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            adapter.setOnClick(this);
            recyclerView.setAdapter(adapter);

            // When focus arrives with text present, suggestions are fetched again; when it arrives
            // with an empty box, any stale suggestions are dropped.
            searchView_txt.setOnQueryTextFocusChangeListener((query, hasFocus) -> {
                if (hasFocus && searchView_txt.getQuery().length() > 0) {
                    getAutoSuggestions(searchView_txt.getQuery().toString());
                }
                if (hasFocus && searchView_txt.getQuery().length() < 1) {
                    adapterArray.clear();
                    adapter.setData((List<ItemObj>) adapterArray);
                    adapter.notifyDataSetChanged();
                }
            });

            searchView_txt.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];

                    adapterArray.clear();
                    adapter.setData((List<ItemObj>) adapterArray);
                    adapter.notifyDataSetChanged();
                    menuItem.dataStr = searchView_txt.getQuery().toString();
                    menuItem.anyChoiceStr = "on";
                    searchView_txt.clearFocus();
                    onClick.onItemClick(position, menuItem);

                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                    // Suggestions are fetched only while the row has no validation status. Bind
                    // resets valStatus to "" after it restores the query.
                    if (menuItem.valStatus.isEmpty()) {
                        getAutoSuggestions(newText);
                    }
                    // An emptied box is reported as no value: dataStr becomes null and
                    // anyChoiceStr "on".
                    if (newText.isEmpty()) {
                        menuItem.dataStr = null;
                        menuItem.anyChoiceStr = "on";
                        onClick.onItemClick(position, menuItem);
                    }
                    return false;
                }
            });
        }

        /**
         * Replaces the suggestion list with one ItemObj per element. Each element's label is the
         * lowercased type and category names joined by " › " (type "Flat" with category "Sale"
         * gives "flat › sale"), and its dataStr holds the element's full JSON.
         */
        private void setSuggestions(JSONArray jsonArray) {
            try {
                String trimmed;
                // Clearing first means each server response replaces the previous list instead of
                // appending to it.
                adapterArray.clear();
                JSONObject cat;
                JSONObject type;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemObj = jsonArray.getJSONObject(i);
                    cat = categoryMap.get(itemObj.getString("cat"));
                    type = typeMap.get(itemObj.getString("type_id"));
                    trimmed = type.getString("name").toLowerCase() + " › " + cat.getString("name").toLowerCase();
                    // Key "suggestion_" plus the index keeps nested rows distinct; 32 is the row
                    // type handed to the nested adapter.
                    ItemObj menu = new ItemObj(trimmed, itemObj.getString("title"), 32, "suggestion_" + i, false, false, -1);
                    menu.dataStr = itemObj.toString();
                    adapterArray.add(menu);
                }

                adapter.setData((List<ItemObj>) adapterArray);
                adapter.notifyDataSetChanged();

            } catch (JSONException e) {}
        }

        /**
         * Empty text clears the list without a network request.
         */
        private void getAutoSuggestions(String newText) {
            if (newText.isEmpty()) {
                setSuggestions(new JSONArray());
                return;
            }

            RequestParams params = new RequestParams();
            params.put("q", newText);

            // GET request with the text as parameter q; nocat=1 is part of the fixed path.
            ApiRestClient.getRaw("/public/suggest?nocat=1", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {}

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {}

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {}

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Only an object carrying "suggestions" changes the list. Failures and
                        // other response shapes leave the current suggestions as they are.
                        if (response != null && response.has("suggestions")) {
                            JSONArray suggestions = response.getJSONArray("suggestions");
                            setSuggestions(suggestions);
                        }
                    } catch (JSONException e) {}
                }
            });

        }

        /**
         * Suggestion tap. The nested adapter's position argument is ignored; this holder's own
         * position selects the outer row, whose dataStr becomes the tapped suggestion's title and
         * whose filterStr becomes that suggestion's full JSON.
         */
        @Override
        public void onItemClick(int position, ItemObj itemObj) {
            int position2 = getAdapterPosition();
            ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position2];

            // The suggestion list is emptied before reporting so it closes once a choice is made.
            adapterArray.clear();
            adapter.setData((List<ItemObj>) adapterArray);
            adapter.notifyDataSetChanged();
            menuItem.dataStr = itemObj.title;
            menuItem.filterStr = itemObj.dataStr;
            searchView_txt.clearFocus();
            onClick.onItemClick(position2, menuItem);
        }
    }

    /**
     * Row holding an on/off switch and a time of day. dataStr stores both as JSON under is_autoup
     * and autoup_time.
     */
    public class TimePickerViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText input_txt;
        private CardView cardView;
        private TextView header_txt;
        private Switch switch_btn;

        public TimePickerViewHolder(View view) {
            super(view);
            hint_txt = view.findViewById(R.id.hint_txt);
            header_txt = view.findViewById(R.id.header_txt);
            input_txt = view.findViewById(R.id.input_txt);
            switch_btn = view.findViewById(R.id.switch_btn);
            cardView = view.findViewById(R.id.cardview);
            // Opens the picker seeded from the field's current text rather than from dataStr.
            input_txt.setOnClickListener(v -> {
                showTimePickerDialog(input_txt);
            });
            switch_btn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    JSONObject jsonObject;
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                    jsonObject = new JSONObject();
                    // Stored as 1 or 0. Switching on keeps the time already stored, so a bind that
                    // sets the switch does not lose it; switching off empties it. The time field's
                    // layout is shown only while the switch is on.
                    String storedTime = menuItem.dataStr != null && !menuItem.dataStr.isEmpty() ? new JSONObject(menuItem.dataStr).optString("autoup_time") : "";
                    jsonObject.put("is_autoup", isChecked ? 1 : 0);
                    jsonObject.put("autoup_time", isChecked ? storedTime : "");

                    menuItem.dataStr = jsonObject.toString();
                    onClick.onItemClick(position, menuItem);

                    if (isChecked) {
                        hint_txt.setVisibility(View.VISIBLE);
                    } else {
                        hint_txt.setVisibility(View.GONE);
                    }
                    // Re-applies the state the switch already has, so it does not fire this
                    // listener again.
                    switch_btn.setChecked(isChecked);
                } catch (JSONException e) {}
            });
        }

        /**
         * Parses "H:M" from the field. Anything without a colon, including empty text, which
         * splits to a single element, falls back to the current hour and minute. For example,
         * "9:30" seeds hour 9 and minute 30.
         */
        private void showTimePickerDialog(TextInputEditText textView) {
            int thisHour, thisMinute;
            String[] time = textView.getText().toString().split(":");
            if (time.length > 1) {
                thisHour = Integer.valueOf(time[0]);
                thisMinute = Integer.valueOf(time[1]);
            } else {
                final Calendar c = Calendar.getInstance();
                thisHour = c.get(Calendar.HOUR_OF_DAY);
                thisMinute = c.get(Calendar.MINUTE);
            }

            // Launch Time Picker Dialog
            TimePickerDialog timePickerDialog = new TimePickerDialog(context,
                    (view, hourOfDay, minute) -> {
                        try {
                            JSONObject jsonObject;
                            // Hour is not padded and minute becomes "00" only when zero. 14:00
                            // gives "14:00" and 9:45 gives "9:45".
                            String timeString = hourOfDay + ":" + (minute == 0 ? "00" : minute);
                            int position = getAdapterPosition();
                            ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                            jsonObject = new JSONObject();
                            // The picked time is stored under autoup_time together with the
                            // switch's current is_autoup. The switch writes is_autoup together
                            // with an empty time.
                            jsonObject.put("is_autoup", switch_btn.isChecked() ? 1 : 0);
                            jsonObject.put("autoup_time", timeString);
                            menuItem.dataStr = jsonObject.toString();
                            textView.setText(timeString);
                            onClick.onItemClick(position, menuItem);
                        } catch (JSONException e) {}
                    }, thisHour, thisMinute, true);
            // The dialog is built in 24-hour mode (last constructor argument), matching the
            // hour-of-day values parsed above.
            timePickerDialog.show();
        }
    }

    /**
     * Date row. dataStr stores {"common_deal_until": "Y-M-D"} with month and day unpadded.
     */
    public class DatePickerViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout datepicker_lt;
        private CardView cardView;
        private DatePickerDialog datePickerDialog;
        private TextView title_txt;
        private TextView input_txt;

        public DatePickerViewHolder(View view) {
            super(view);
            datepicker_lt = view.findViewById(R.id.datepicker_lt);
            cardView = view.findViewById(R.id.cardview);
            title_txt = view.findViewById(R.id.title_txt);
            input_txt = view.findViewById(R.id.input_txt);

            // The DatePickerDialog(Context) constructor exists only from API 24, so older devices
            // get no dialog and the tap handler returns early.
            if(Build.VERSION.SDK_INT>=24){
                datePickerDialog =new DatePickerDialog(context);
            }

            datepicker_lt.setOnClickListener(v -> {
                showDatePickerDialog(input_txt);
            });
        }

        /**
         * A single dialog instance is reused across opens. With empty text it keeps showing the
         * last date the user picked.
         */
        private void showDatePickerDialog(TextView textView) {
            int thisYear, thisMonth, thisDay;
            if(Build.VERSION.SDK_INT<24){
                return;
            }

            // Text such as "Y-3-7" gives month index 2, because the dialog counts months from
            // zero.
            String[] date = textView.getText().toString().split("-");
            if (date.length > 1) {
                thisYear = Integer.valueOf(date[0]);
                thisMonth = Integer.valueOf(date[1]) - 1;
                thisDay = Integer.valueOf(date[2]);
                datePickerDialog.updateDate(thisYear, thisMonth, thisDay);
            }

            // The listener is replaced on every open so it always writes into the TextView passed
            // in this time.
            datePickerDialog.setOnDateSetListener((view, year, month, dayOfMonth) -> {
                try {
                    JSONObject jsonObject;
                    // Converts back to a 1-based month: picker month index 2 with day 7 produces
                    // "Y-3-7", without zero padding.
                    int monthActual = month + 1;
                    String dateString = year + "-" + monthActual + "-" + dayOfMonth;
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];

                    jsonObject = new JSONObject();
                    // Stored under the same key that bind reads to refill the field.
                    jsonObject.put("common_deal_until", dateString);

                    menuItem.dataStr = jsonObject.toString();
                    textView.setText(dateString);
                    onClick.onItemClick(position, menuItem);
                } catch (JSONException e) {}
            });

            datePickerDialog.show();
        }
    }
  
    /**
     * Reset row. Its button listener is attached in bind because it reports the bound position.
     */
    public class ResetViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CardView cardView;
        private Switch switch_btn;
        private ImageButton reset_btn;


        public ResetViewHolder(View view) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            cardView = view.findViewById(R.id.cardview);
            switch_btn = view.findViewById(R.id.switch_btn);
            reset_btn = view.findViewById(R.id.reset_btn);
        }
    }

    /**
     * Plain text row that writes its raw text on every change, with no trimming.
     */
    public class EniViewHolder extends RecyclerView.ViewHolder {
        private EditText input_txt;
        private CardView cardView;

        public EniViewHolder(View view) {
            super(view);
            input_txt = view.findViewById(R.id.input_txt);
            cardView = view.findViewById(R.id.cardview);

            input_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                    menuItem.dataStr = s.toString();
                    onClick.onItemClick(position, menuItem);
                }
            });
        }
    }

    /**
     * Row with a switch and a message. dataStr holds {"welcome_message": text}, and an empty
     * message means the switch is off.
     */
    public class WelcomeMsgViewHolder extends RecyclerView.ViewHolder {
        private final TextInputLayout welcome_msg_hint_txt;
        private final TextInputEditText welcome_msg_txt;
        private final CardView cardView;
        private final TextView header_txt;
        private final Switch switch_btn;
        private final TextView welcome_msg_subdesc_txt;

        public WelcomeMsgViewHolder(View view) {
            super(view);
            welcome_msg_subdesc_txt = view.findViewById(R.id.welcome_msg_subdesc_txt);
            welcome_msg_hint_txt = view.findViewById(R.id.welcome_msg_hint_txt);
            header_txt = view.findViewById(R.id.header_txt);
            welcome_msg_txt = view.findViewById(R.id.welcome_msg_txt);
            switch_btn = view.findViewById(R.id.switch_btn);
            cardView = view.findViewById(R.id.cardview);

            // Each toggle reports twice: first with an empty JSON object, then with
            // welcome_message set to the field text when on, or to "" when off.
            switch_btn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    JSONObject jsonObject;
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                    jsonObject = new JSONObject();
                    menuItem.dataStr = jsonObject.toString();
                    onClick.onItemClick(position, menuItem);


                    // Switching off stores an empty message but leaves the typed text in the
                    // field, so switching back on stores it again.
                    String text = welcome_msg_txt.getText().toString();
                    if (isChecked) {
                        welcome_msg_hint_txt.setVisibility(View.VISIBLE);
                    } else {
                        welcome_msg_hint_txt.setVisibility(View.GONE);
                        text = "";
                    }

                    jsonObject.put("welcome_message", text);

                    // Re-applies the current state, so it does not fire this listener a second
                    // time.
                    switch_btn.setChecked(isChecked);

                    menuItem.dataStr = jsonObject.toString();
                    onClick.onItemClick(position, menuItem);
                } catch (JSONException e) {}
            });

            // Writes the message on every change whatever the switch state. Bind turns the switch
            // on whenever the stored message is non-empty.
            welcome_msg_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    JSONObject jsonObject;
                    try {
                        int position = getAdapterPosition();
                        ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                        jsonObject = new JSONObject();
                        jsonObject.put("welcome_message", s.toString());

                        menuItem.dataStr = jsonObject.toString();
                        onClick.onItemClick(position, menuItem);
                    } catch (JSONException e) {}
                }
            });
        }
    }

    /**
     * Row with a switch and a slider whose steps of 1 stand for 10 units of price_deviation. Its
     * listeners are attached in bind.
     */
    public class PriceDeviationViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView mashina_plus_img;
        private final TextView title_txt;
        private final Switch switch_btn;
        private final SeekBar slider_sb;

        public PriceDeviationViewHolder(View view) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            switch_btn = view.findViewById(R.id.switch_btn);
            cardView = view.findViewById(R.id.cardview);
            slider_sb = view.findViewById(R.id.slider_sb);
            mashina_plus_img = view.findViewById(R.id.mashina_plus_img);

            // Sets the title once here; bind sets it again because a later slider change rewrites
            // it.
            title_txt.setText(resources.getString(R.string.price_deviation));

            // The image reports its row only while isHousePlus is false; otherwise the tap does
            // nothing.
            mashina_plus_img.setOnClickListener(v -> {
                if (!isHousePlus) {
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                    onClick.onItemClick(position, menuItem);
                }
            });
        }
    }

    /**
     * The logo button passes its ImageView through obj so the caller can show the chosen image in
     * this row.
     */
    public class ChooseLogoViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private Button choose_logo_btn;
        private TextView title_txt;
        private ImageView user_image_img;

        public ChooseLogoViewHolder(View view) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            choose_logo_btn = view.findViewById(R.id.choose_logo_btn);
            user_image_img = view.findViewById(R.id.user_image_img);
            cardView = view.findViewById(R.id.cardview);
            choose_logo_btn.setOnClickListener(v -> {
                int position = getAdapterPosition();
                ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                // Set before reporting so the listener can use obj at once.
                menuItem.obj = user_image_img;
                onClick.onItemClick(position, menuItem);
            });
        }
    }

    /**
     * Same pattern as the logo row: the banner ImageView travels to the listener through obj.
     */
    public class ChooseBannerViewHolder extends RecyclerView.ViewHolder {
        private Button choose_banner_btn;
        private ImageView banner_img;

        public ChooseBannerViewHolder(View view) {
            super(view);
            choose_banner_btn = view.findViewById(R.id.choose_banner_btn);
            banner_img = view.findViewById(R.id.banner_img);
            choose_banner_btn.setOnClickListener(v -> {
                int position = getAdapterPosition();
                ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                menuItem.obj = banner_img;
                onClick.onItemClick(position, menuItem);
            });
        }
    }

    /**
     * Company text area. Stored text is trimmed, and the parent-scroll handling matches the plain
     * description row.
     */
    public class CompanyDescriptionViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private EditText description_txt;
        private TextView headerTitle_txt;

        public CompanyDescriptionViewHolder(View view) {
            super(view);
            description_txt = view.findViewById(R.id.description_txt);
            headerTitle_txt = view.findViewById(R.id.headerTitle_txt);
            cardView = view.findViewById(R.id.cardview);
            description_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                    // Trimmed before storing, so "abc " is saved as "abc" while the field keeps
                    // its trailing space.
                    menuItem.dataStr = s.toString().trim();
                    onClick.onItemClick(position, menuItem);
                }
            });
            description_txt.setOnTouchListener((v, event) -> {
                if (v.getId() ==R.id.description_txt){
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction()&MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            });
        }
    }

    /**
     * Single-line title row. Its value is trimmed, and bind shows an optional hint below it taken
     * from title.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private TextView headerTitle_txt;
        private TextView bottom_hint_txt;

        public TitleViewHolder(View view) {
            super(view);
            hint_txt = view.findViewById(R.id.hint_txt);
            title_txt = view.findViewById(R.id.title_txt);
            headerTitle_txt = view.findViewById(R.id.headerTitle_txt);
            cardView = view.findViewById(R.id.cardview);
            bottom_hint_txt = view.findViewById(R.id.bottom_hint_txt);
            title_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                    menuItem.dataStr = s.toString().trim();
                    onClick.onItemClick(position, menuItem);
                }
            });
        }
    }

    /**
     * Link row. Bind shows a fixed prefix built from the row's key, and the typed part is stored
     * trimmed.
     */
    public class SocialLinkViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private TextView label_txt;
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private TextView headerTitle_txt;

        public SocialLinkViewHolder(View view) {
            super(view);
            label_txt = view.findViewById(R.id.label_txt);
            hint_txt = view.findViewById(R.id.hint_txt);
            title_txt = view.findViewById(R.id.title_txt);
            headerTitle_txt = view.findViewById(R.id.headerTitle_txt);
            cardView = view.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position = getAdapterPosition();
                    ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
                    menuItem.dataStr = s.toString().trim();
                    onClick.onItemClick(position, menuItem);
                }
            });
        }
    }

    /**
     * The view type is the row's own type value. A null map or null item falls back to 0, the
     * header layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (filteredList != null) {
            ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];
            if (menuItem != null) {
                return menuItem.type;
            }
        }
        return 0;
    }

    /**
     * Each type value that rows can carry must have a case here; any other value returns null
     * instead of a holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch(viewType) {
            case 0: // ACTION_ADDR
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_header, parent, false);
                return new HeaderViewHolder(view);
            case 1: // ACTION_INPUT
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_input, parent, false);
                return new InputViewHolder(view);
            case 2: // ACTION_SELECT
            // Three type values share the select layout and holder, and bind handles them the same
            // way.
            case 6: // ACTION_USERS
            case 15:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_select, parent, false);
                return new SelectViewHolder(view);
            case 30: // ACTION_DIVIDER
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_divider, parent, false);
                return new DividerViewHolder(view);
            case 3: // ACTION_DESCRIPTION
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_textarea, parent, false);
                return new DescriptionViewHolder(view);
            case 4: // ACTION_PHOTO
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_photo, parent, false);
                return new PhotoViewHolder(view);
            case 5: // ACTION_CHECKBOX
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label, parent, false);
                return new LabelViewHolder(view);
            case 7: // ACTION_CHECKBOX
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_switch, parent, false);
                return new SwitchViewHolder(view);
            case 8: // ACTION_POSTAD
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_ad_btn, parent, false);
                return new PostAdHolder(view);
            case 9: // ACTION_YOUTUBE
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_youtube, parent, false);
                return new YoutubeViewHolder(view);
            case 10: // ACTION_MAP
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_map, parent, false);
                return new MapViewHolder(view);
            case 11: // ACTION_RANGE
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_range, parent, false);
                return new RangeViewHolder(view);
            case 12: // ACTION_CHECKBOX_LABEL
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_label, parent, false);
                return new LabelCheckedViewHolder(view);
            case 13: // ACTION_CHECKBOX_HEADER
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_header, parent, false);
                return new HeaderCheckedViewHolder(view);
            case 14: // ACTION_PRICE
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_price, parent, false);
                return new PriceViewHolder(view);
            case 34: // ACTION_LOGO
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_choose_logo, parent, false);
                return new ChooseLogoViewHolder(view);
            case 35: // ACTION_BANNER
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_choose_banner, parent, false);
                return new ChooseBannerViewHolder(view);
            case 50: // ACTION_PRICEDEVIATION
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_price_deviation, parent, false);
                return new PriceDeviationViewHolder(view);
            case 53:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_button, parent, false);
                return new AddUserPhoneHolder(view);
            case 39: // ACTION_COMPANY_DESCRIPTION
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_company_textarea, parent, false);
                return new CompanyDescriptionViewHolder(view);
            case 40: // ACTION_TITLE
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_title, parent, false);
                return new TitleViewHolder(view);
            case 41: // ACTION_SOCIALLINK
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_social_link, parent, false);
                return new SocialLinkViewHolder(view);
            case 38: // ACTION_TIMEPICKER
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_timepicker, parent, false);
                return new TimePickerViewHolder(view);
            case 45: // ACTION_RESET
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_reset, parent, false);
                return new ResetViewHolder(view);
            case 46: // ACTION_ENI
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_eni, parent, false);
                return new EniViewHolder(view);
            case 47: // ACTION_DATEPICKER
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_datepicker, parent, false);
                return new DatePickerViewHolder(view);
            case 48: // ACTION_WELCOME_MESSAGE
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_welcome_msg, parent, false);
                return new WelcomeMsgViewHolder(view);
            case 31: // ACTION_SEARCH_VIEW
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_search, parent, false);
                return new SearchViewHolder(view);
        }
        return null;
    }

    /**
     * Rebinds a possibly recycled holder from its ItemObj. Most cases reset every view they touch
     * so that state from another row does not leak in. Listeners attached here capture this bind's
     * position rather than calling getAdapterPosition.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int margin_5;
        CardView cardView;
        ItemObj menuItem = filteredList.values().toArray(new ItemObj[0])[position];

        if (menuItem == null) return;
        // Horizontal card margin in pixels, truncated from the dimension. Cases that draw rows
        // edge to edge set it to 0.
        margin_5 = (int) resources.getDimension(R.dimen.margin_10);

        // Records where the row is displayed, so other code can map the ItemObj back to this
        // index.
        menuItem.adapterPosition = position;
        switch (menuItem.type) {
            case 0: // ACTION_ADDR
                ((HeaderViewHolder) holder).mTitle.setText(menuItem.title);
                cardView = null;
                margin_5 = 0;
                break;
            case 1: // ACTION_INPUT
                cardView = ((InputViewHolder) holder).cardView;
                // A required row shows its hint followed by a space and the asteriskred string.
                String hint = menuItem.isRequired ? menuItem.hint + " " + resources.getString(R.string.asteriskred) : menuItem.hint;
                ((InputViewHolder) holder).hint_txt.setHint(hint);
                TextInputEditText title_txt = ((InputViewHolder) holder).title_txt;
                // Strips any range filter left on a recycled field before this row's input type is
                // chosen.
                title_txt.setFilters(withoutMinMax(title_txt.getFilters()));
                if(menuItem.dataStr != null && !menuItem.dataStr.isEmpty()) {
                    // setText fires the holder's watcher, which writes the same text back and
                    // reports it.
                    title_txt.setText(menuItem.dataStr);
                } else {
                    title_txt.setText("");
                }

                // inputType 1 allows digits only, 3 allows decimals with a 0 to 10,000,000 range
                // filter, and any other value gives plain text.
                if (menuItem.inputType == 1) {
                    title_txt.setInputType(InputType.TYPE_CLASS_NUMBER); // number
                } else if (menuItem.inputType == 3) {
                    title_txt.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // setFilters replaces the whole array, so on type-3 rows the filters that
                    // withoutMinMax kept are replaced by the range filter alone.
                    title_txt.setFilters(new InputFilter[]{ new InputFilterMinMax(0f, 10_000_000f) });
                } else {
                    title_txt.setInputType(InputType.TYPE_CLASS_TEXT); // text
                }
                break;
            case 2: // ACTION_SELECT
            case 6: // ACTION_USERS
            case 15:
                SelectViewHolder selectViewHolder = (SelectViewHolder) holder;
                TextInputEditText input_txt = selectViewHolder.input_txt;
                input_txt.setText(menuItem.title);
                input_txt.setEnabled(menuItem.isEnabled);
                cardView = selectViewHolder.cardView;
                hint = menuItem.isRequired ? menuItem.hint + " " + resources.getString(R.string.asteriskred) : menuItem.hint;
                TextInputLayout hint_txt = selectViewHolder.hint_txt;
                hint_txt.setHint(hint);

                // The clear icon appears only when the row asks for it and already shows a title.
                // Tapping it reports -1 with the row found at this bind's position.
                if (menuItem.isShowClearIcon && !menuItem.title.isEmpty()) {
                    IconicsDrawable cancelIcon = new IconicsDrawable(context)
                            .icon(GoogleMaterial.Icon.gmd_cancel)
                            .color(R.color.md_grey_50)
                            .sizeDp(20);
                    hint_txt.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
                    hint_txt.setEndIconDrawable(cancelIcon);
                    hint_txt.setEndIconOnClickListener(v -> {
                        ItemObj menu2 = filteredList.values().toArray(new ItemObj[0])[position];
                        onClick.onItemClick(-1, menu2);
                    });
                } else {
                    // Recycled holders lose a clear icon and listener that an earlier row may have
                    // set.
                    hint_txt.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    hint_txt.setEndIconOnClickListener(null);
                }
                break;
            case 30: // ACTION_DIVIDER
                cardView = null;
                break;
            case 3: // ACTION_DESCRIPTION
                cardView = null;
                if(menuItem.dataStr != null) {
                    ((DescriptionViewHolder) holder).description_txt.setText(menuItem.dataStr);
                }
                break;
            case 5:
                // the shown label is the part after "__" when present
                String[] titleParts = menuItem.title.split("__");
                // When "__" is present only the second piece is shown: "a__b__c" shows "b".
                String labelTitle = titleParts.length > 1 ? titleParts[1] : menuItem.title;
                ((LabelViewHolder) holder).title_txt.setText(labelTitle);
                cardView = ((LabelViewHolder) holder).cardView;
                margin_5 = 0;
                break;
            case 7: // ACTION_CHECKBOX
                ((SwitchViewHolder) holder).title_txt.setText(menuItem.title);
                cardView = ((SwitchViewHolder) holder).cardView;
                Switch switch_btn_row = ((SwitchViewHolder) holder).switch_btn;

                try {
                    // The hint line is shown only for a non-empty hint; an empty hint hides it.
                    if(!menuItem.hint.isEmpty()){
                        ((SwitchViewHolder) holder).hint_txt.setText(menuItem.hint);
                        ((SwitchViewHolder) holder).hint_txt.setVisibility(View.VISIBLE);
                    } else {
                        ((SwitchViewHolder) holder).hint_txt.setVisibility(View.GONE);
                    }
                    // dataStr holds {"status": bool}. A null dataStr binds as off, and a missing
                    // key throws, which skips attaching the listener.
                    boolean state = false;
                    if (menuItem.dataStr != null) {
                        JSONObject jsonObject = new JSONObject(menuItem.dataStr);
                        state = jsonObject.getBoolean("status");
                    }
                    // The title serves as the tag, and the listener below stores it under "value",
                    // unlike type 12, which stores "id" and "name".
                    switch_btn_row.setTag(menuItem.title);
                    // Detaching first lets setChecked restore the saved state without reporting it
                    // as a user change.
                    switch_btn_row.setOnCheckedChangeListener(null);
                    switch_btn_row.setChecked(state);
                    switch_btn_row.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        try {
                            JSONObject jsonObject2;
                            ItemObj menuItem2 = filteredList.values().toArray(new ItemObj[0])[position];
                            jsonObject2 = new JSONObject();
                            jsonObject2.put("status", isChecked);
                            jsonObject2.put("value", buttonView.getTag());

                            menuItem2.dataStr = jsonObject2.toString();
                            onClick.onItemClick(position, menuItem2);
                        } catch (JSONException e) {}
                    });
                } catch (JSONException e) {}
                break;
            case 4: // ACTION_PHOTO
                cardView = null;
                break;
            case 8: // ACTION_POSTAD
                PostAdHolder postAdHolder = ((PostAdHolder) holder);
                postAdHolder.postad_btn.setText(menuItem.title);
                // The terms text, parsed as HTML, is shown only for the row keyed "postad";
                // tapping it opens the agreement page through Utilities.openURL.
                if (menuItem.key.equals("postad")) {
                    Spanned sp = Html.fromHtml (context.getResources().getString(R.string.terms_agreement));
                    postAdHolder.terms_agreement_txt.setText(sp);
                    postAdHolder.terms_agreement_txt.setOnClickListener(v -> {
                        Utilities.openURL(context, "https://www.portal.example/agreement/#point4");
                    });
                    postAdHolder.terms_agreement_txt.setVisibility(View.VISIBLE);
                } else {
                    postAdHolder.terms_agreement_txt.setVisibility(View.GONE);
                }
                cardView = null;
                break;
            case 9: // ACTION_YOUTUBE
                YoutubeViewHolder youtubeViewHolder = ((YoutubeViewHolder) holder);
                cardView = youtubeViewHolder.cardView;
                title_txt = youtubeViewHolder.title_txt;
                ImageView youtube_thumbnail = youtubeViewHolder.youtube_thumbnail;
                ImageButton clear_btn = youtubeViewHolder.clear_btn;

                // A non-empty selectedData marks a validated link: its thumbnail loads from
                // selectedData and the field shows dataStr, locked.
                if(menuItem.selectedData != null && !menuItem.selectedData.isEmpty()) {
                    youtube_thumbnail.setVisibility(View.VISIBLE);
                    clear_btn.setVisibility(View.VISIBLE);
                    com.koushikdutta.ion.Ion.with(youtube_thumbnail)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .load(menuItem.selectedData);
                    title_txt.setEnabled(false);
                    // setText starts the holder's debounced watcher, so binding a saved link
                    // re-runs the URL check and, if the link passes, sends another validation
                    // request.
                    title_txt.setText(menuItem.dataStr);
                } else {
                    title_txt.setEnabled(true);
                    youtube_thumbnail.setVisibility(View.GONE);
                    clear_btn.setVisibility(View.GONE);
                }
                break;
            case 10: // ACTION_MAP
                WebView webView = ((MapViewHolder) holder).mapView;
                cardView = ((MapViewHolder) holder).cardView;
                try {
                    // The BasicMapView is created once per item and cached in obj, so later binds
                    // of the same item leave the WebView alone.
                    if (menuItem.obj == null) {
                        // dataStr must be JSON with latitude and longitude. A non-null
                        // selectedData replaces those coordinates and switches the map type from 0
                        // to 2.
                        JSONObject coordJson = new JSONObject(menuItem.dataStr);
                        int mapType = 0;
                        if (menuItem.selectedData != null) {
                            coordJson = new JSONObject(menuItem.selectedData);
                            mapType = 2;
                        }
                        String markersCoords = coordJson.getString("latitude") + "," + coordJson.getString("longitude");
                        // Builds "lat,lng,zoom": latitude "1.5" and longitude "2.5" with no stored
                        // zoom give "1.5,2.5,16".
                        String initialCoords = markersCoords + "," + (coordJson.has("zoom") ? coordJson.getInt("zoom") : 16); // default zoom when none is stored
                        // Passes the "map" value when present and null otherwise.
                        BasicMapView map_view = new BasicMapView(webView, initialCoords, context, mapType, (coordJson.has("map") ? coordJson.getString("map") : null), false);
                        menuItem.obj = map_view;
                    }
                } catch (JSONException e) {}
                break;
            case 11: // ACTION_RANGE
                // Range row: hint labels the "from" field and title labels the "to" field.
                cardView = ((RangeViewHolder) holder).cardView;
                try {
                    ((RangeViewHolder) holder).hintFrom_txt.setHint(menuItem.hint);
                    ((RangeViewHolder) holder).hintTo_txt.setHint(menuItem.title);
                    ((RangeViewHolder) holder).titleFrom_txt.clearFocus();
                    ((RangeViewHolder) holder).titleTo_txt.clearFocus();

                    // A null dataStr empties both ends. A missing "from" or "to" key throws, and
                    // the catch skips the remaining setText calls.
                    if(menuItem.dataStr != null) {
                        JSONObject jsonObject = new JSONObject(menuItem.dataStr);
                        ((RangeViewHolder) holder).titleFrom_txt.setText(jsonObject.getString("from"));
                        ((RangeViewHolder) holder).titleTo_txt.setText(jsonObject.getString("to"));
                    } else {
                        ((RangeViewHolder) holder).titleFrom_txt.setText("");
                        ((RangeViewHolder) holder).titleTo_txt.setText("");
                    }
                } catch (JSONException e) {}
                break;
            case 12: // ACTION_CHECKBOX_LABEL
                LabelCheckedViewHolder labelCheckedViewHolder = (LabelCheckedViewHolder) holder;
                labelCheckedViewHolder.title_txt.setText(menuItem.title);
                cardView = labelCheckedViewHolder.cardView;
                CheckBox labelCheckBox = labelCheckedViewHolder.checkbox_btn;
                try {
                    // dataStr must be JSON with an integer "id", or the catch leaves the box as it
                    // was from the previous bind.
                    JSONObject jsonObject = new JSONObject(menuItem.dataStr);
                    int id = jsonObject.getInt("id");
                    labelCheckBox.setTag(id);
                    // Reset to unchecked first so a recycled box does not carry over another row's
                    // state. Both this call and the one below run the checkbox listener.
                    labelCheckBox.setChecked(false);
                    if (selectedData != null) {
                        for (int i = 0; i < selectedData.length(); i++) {
                            JSONObject selectedParams = selectedData.getJSONObject(i);
                            // The loop does not stop at the first match; a duplicate id only sets
                            // the same checked state again.
                            if (id == selectedParams.getInt("id")) {
                                labelCheckBox.setChecked(true);
                            }
                        }
                    }
                } catch (JSONException e) {}
                margin_5 = 0;
                break;
            case 13: // ACTION_CHECKBOX_HEADER
                ((HeaderCheckedViewHolder) holder).title_txt.setText(menuItem.title);
                cardView = null;
                margin_5 = 0;
                break;
            case 14: // ACTION_PRICE
                PriceViewHolder priceViewHolder = ((PriceViewHolder) holder);
                cardView = priceViewHolder.cardView;
                hint = menuItem.isRequired ? menuItem.hint + " " + resources.getString(R.string.asteriskred) : menuItem.hint;
                priceViewHolder.hint_txt.setHint(hint);
                // Null or empty stored text gives an empty field; any other text is shown as is.
                if (menuItem.dataStr != null && !menuItem.dataStr.isEmpty()) {
                    priceViewHolder.title_txt.setText(menuItem.dataStr);
                } else {
                    priceViewHolder.title_txt.setText("");
                }
                break;
            case 34: // ACTION_LOGO
                ChooseLogoViewHolder chooseLogoViewHolder = ((ChooseLogoViewHolder) holder);
                cardView = chooseLogoViewHolder.cardView;
                hint = menuItem.isRequired ? menuItem.hint + " " + resources.getString(R.string.asteriskred) : menuItem.hint;
                chooseLogoViewHolder.title_txt.setText(hint);
                // dataStr holds the image URL. loadImageOnce clears it after a successful load, so
                // later binds skip the load.
                if (menuItem.dataStr != null) {
                    loadImageOnce(menuItem, ((ChooseLogoViewHolder) holder).user_image_img);
                }
                break;
            case 35: // ACTION_BANNER
                cardView = null;
                // Banner rows use no card but follow the same load-once rule as the logo.
                if (menuItem.dataStr != null) {
                    loadImageOnce(menuItem, ((ChooseBannerViewHolder) holder).banner_img);
                }
                break;
            case 50: // ACTION_PRICEDEVIATION
                PriceDeviationViewHolder priceDeviationViewHolder = ((PriceDeviationViewHolder) holder);
                cardView = priceDeviationViewHolder.cardView;
                TextView title_txt2 = priceDeviationViewHolder.title_txt;
                // Only the title follows isEnabled; the switch and slider are not disabled here.
                title_txt2.setEnabled(menuItem.isEnabled);
                Switch switch_btn = priceDeviationViewHolder.switch_btn;
                SeekBar slider_sb = priceDeviationViewHolder.slider_sb;
                // Both listeners are detached and the row reset to off with the slider hidden
                // before the saved state is restored, so restoring does not report.
                slider_sb.setOnSeekBarChangeListener(null);
                switch_btn.setOnCheckedChangeListener(null);
                switch_btn.setChecked(false);
                priceDeviationViewHolder.slider_sb.setVisibility(View.GONE);
                title_txt2.setText(resources.getString(R.string.price_deviation));
                // Saved state is restored only when isHousePlus is true; otherwise the row always
                // binds switched off.
                if (isHousePlus && menuItem.dataStr != null && !menuItem.dataStr.isEmpty()) {
                    try {
                        JSONObject priceDeviationJson = new JSONObject(menuItem.dataStr);
                        switch_btn.setChecked(priceDeviationJson.has("price_deviation"));
                        if (priceDeviationJson.has("price_deviation")) {
                            // Stored values are multiples of 10 on a 1-step slider: 30 becomes
                            // progress 3, and 35 also becomes 3 by integer division. The title
                            // shows the stored value itself.
                            int price_deviation = priceDeviationJson.getInt("price_deviation");
                            ((PriceDeviationViewHolder) holder).slider_sb.setProgress(price_deviation / 10); // on initial run
                            ((PriceDeviationViewHolder) holder).slider_sb.setVisibility(View.VISIBLE);
                            title_txt2.setText(Html.fromHtml(resources.getString(R.string.below_average_price_than, price_deviation))); // on initial run
                        }
                    } catch (JSONException e) {}
                }

                slider_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            ItemObj menuItem2 = filteredList.values().toArray(new ItemObj[0])[position];
                            JSONObject jsonObject = new JSONObject();
                            // Progress 4 stores {"price_deviation":40}. The listener also runs for
                            // programmatic setProgress calls made after it is attached.
                            int price_deviation = progress * 10;
                            jsonObject.put("price_deviation", price_deviation);
                            menuItem2.dataStr = jsonObject.toString();
                            onClick.onItemClick(position, menuItem2);

                            title_txt2.setText(Html.fromHtml(resources.getString(R.string.below_average_price_than, price_deviation)));
                        } catch (JSONException e) {}
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                switch_btn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    try {
                        ItemObj menuItem2 = filteredList.values().toArray(new ItemObj[0])[position];

                        if(isHousePlus) {
                            JSONObject jsonObject = new JSONObject();

                            // Moving the slider to 1 from another value first runs the slider
                            // listener, which stores 10 and reports. The code below then
                            // overwrites that with its own JSON.
                            slider_sb.setProgress(1);
                            if (isChecked) {
                                slider_sb.setVisibility(View.VISIBLE);
                                // Switching on always starts at 10, whatever deviation was stored
                                // before.
                                jsonObject.put("price_deviation", 10);
                                title_txt2.setText(Html.fromHtml(resources.getString(R.string.below_average_price_than, 10)));
                            } else {
                                slider_sb.setVisibility(View.GONE);
                                title_txt2.setText(resources.getString(R.string.price_deviation));
                            }

                            // Switching off stores "{}". Because it has no price_deviation key,
                            // the next bind restores the switch as off.
                            menuItem2.dataStr = jsonObject.toString();
                            onClick.onItemClick(position, menuItem2);
                        } else {
                            // Forcing the switch off re-enters this listener with isChecked false,
                            // which takes this branch again, so each attempted toggle reports a
                            // null value twice.
                            switch_btn.setChecked(false);
                            menuItem2.dataStr = null;
                            onClick.onItemClick(position, menuItem2);
                        }
                    } catch (JSONException e) {}
                });
                break;
            case 53:
                // Only the card is bound; the button's listener was attached when the holder was
                // created.
                cardView = ((AddUserPhoneHolder) holder).cardView;
                break;
            case 39: // ACTION_COMPANY_DESCRIPTION
                CompanyDescriptionViewHolder companyDescriptionViewHolder = ((CompanyDescriptionViewHolder) holder);
                cardView = companyDescriptionViewHolder.cardView;
                hint = menuItem.isRequired ? menuItem.hint + " " + resources.getString(R.string.asteriskred) : menuItem.hint;
                companyDescriptionViewHolder.headerTitle_txt.setText(hint);
                // A non-empty title becomes the text area's placeholder hint.
                if (!menuItem.title.isEmpty()) {
                    companyDescriptionViewHolder.description_txt.setHint(menuItem.title);
                }
                if (menuItem.dataStr != null) {
                    companyDescriptionViewHolder.description_txt.setText(menuItem.dataStr);
                }
                break;
            case 40: // ACTION_TITLE
                TitleViewHolder titleViewHolder = ((TitleViewHolder) holder);
                cardView = titleViewHolder.cardView;
                hint = menuItem.isRequired ? menuItem.hint + " " + resources.getString(R.string.asteriskred) : menuItem.hint;
                titleViewHolder.headerTitle_txt.setText(hint);
                TextInputEditText title_txt_2 = titleViewHolder.title_txt;
                if(menuItem.dataStr != null && !menuItem.dataStr.isEmpty()) {
                    title_txt_2.setText(menuItem.dataStr);
                } else {
                    title_txt_2.setText("");
                }

                // The row's title doubles as the hint shown below the field; an empty title hides
                // it.
                if (!menuItem.title.isEmpty()) {
                    titleViewHolder.bottom_hint_txt.setText(menuItem.title);
                    titleViewHolder.bottom_hint_txt.setVisibility(View.VISIBLE);
                } else {
                    titleViewHolder.bottom_hint_txt.setVisibility(View.GONE);
                }

                // Same inputType mapping as the input row (1 digits, 3 decimal, else text), but
                // without the range filter.
                if (menuItem.inputType == 1) {
                    title_txt_2.setInputType(InputType.TYPE_CLASS_NUMBER); // number
                } else if (menuItem.inputType == 3) {
                    title_txt_2.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else {
                    title_txt_2.setInputType(InputType.TYPE_CLASS_TEXT); // text
                }
                break;
            case 41: // ACTION_SOCIALLINK
                SocialLinkViewHolder socialLinkViewHolder = ((SocialLinkViewHolder) holder);
                cardView = socialLinkViewHolder.cardView;
                socialLinkViewHolder.label_txt.setText("https://" + menuItem.key + ".com/");
                hint = menuItem.isRequired ? menuItem.hint + " " + resources.getString(R.string.asteriskred) : menuItem.hint;
                socialLinkViewHolder.headerTitle_txt.setText(hint);
                TextInputEditText title_txt_3 = socialLinkViewHolder.title_txt;
                if(menuItem.dataStr != null && !menuItem.dataStr.isEmpty()) {
                    title_txt_3.setText(menuItem.dataStr);
                } else {
                    title_txt_3.setText("");
                }

                if (menuItem.inputType == 1) {
                    title_txt_3.setInputType(InputType.TYPE_CLASS_NUMBER); // number
                } else if (menuItem.inputType == 3) {
                    title_txt_3.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else {
                    title_txt_3.setInputType(InputType.TYPE_CLASS_TEXT); // text
                }
                break;
            case 38: // ACTION_TIMEPICKER
                TimePickerViewHolder timePickerViewHolder = ((TimePickerViewHolder) holder);
                // Only the time field follows isEnabled; the switch does not.
                timePickerViewHolder.input_txt.setEnabled(menuItem.isEnabled);
                cardView = timePickerViewHolder.cardView;
                hint = menuItem.isRequired ? menuItem.hint + " " + resources.getString(R.string.asteriskred) : menuItem.hint;
                hint_txt = timePickerViewHolder.hint_txt;
                hint_txt.setHint(hint);

                Switch autoup_switch_btn_row = timePickerViewHolder.switch_btn;
                // is_autoup 1 turns the switch on, and a non-empty autoup_time fills the field. A
                // missing key throws and skips the rest of this block.
                if (menuItem.dataStr != null && !menuItem.dataStr.isEmpty()) {
                    try {
                        JSONObject timerPickerJsonObject = new JSONObject(menuItem.dataStr);
                        autoup_switch_btn_row.setChecked(timerPickerJsonObject.getInt("is_autoup") == 1);
                        if (!timerPickerJsonObject.getString("autoup_time").isEmpty()) {
                            ((TimePickerViewHolder) holder).input_txt.setText(timerPickerJsonObject.getString("autoup_time"));
                        }
                    } catch (JSONException e) {}
                }

                // The clear-text icon appears only when the row is enabled and asks for it.
                if (menuItem.isShowClearIcon && menuItem.isEnabled) {
                    hint_txt.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                } else {
                    hint_txt.setEndIconMode(TextInputLayout.END_ICON_NONE);
                }
                // This listener replaces the icon's own clear action, so a tap reports -1 and does
                // not empty the field. It is attached even when no icon is shown.
                hint_txt.setEndIconOnClickListener(v -> {
                    ItemObj menu2 = filteredList.values().toArray(new ItemObj[0])[position];
                    onClick.onItemClick(-1, menu2);
                });
                break;
            case 45: // ACTION_RESET
                ResetViewHolder resetViewHolder = ((ResetViewHolder) holder);
                cardView = resetViewHolder.cardView;
                // The reset button reports the row found at this bind's position, with no data
                // change.
                resetViewHolder.reset_btn.setOnClickListener(v -> {
                    ItemObj menu2 = filteredList.values().toArray(new ItemObj[0])[position];
                    onClick.onItemClick(position, menu2);
                });
                break;
            case 46: // ACTION_ENI
                EniViewHolder eniViewHolder = ((EniViewHolder) holder);
                cardView = eniViewHolder.cardView;
                EditText input_txt2 = eniViewHolder.input_txt;
                // Null or empty text gives an empty field. setText fires the watcher, which
                // reports the same value back.
                if(menuItem.dataStr != null && !menuItem.dataStr.isEmpty()) {
                    input_txt2.setText(menuItem.dataStr);
                } else {
                    input_txt2.setText("");
                }
                break;
            case 47: // ACTION_DATEPICKER
                DatePickerViewHolder datePickerViewHolder = ((DatePickerViewHolder) holder);
                cardView = datePickerViewHolder.cardView;
                hint = menuItem.isRequired ? menuItem.hint + " " + resources.getString(R.string.asteriskred) : menuItem.hint;
                datePickerViewHolder.title_txt.setText(hint);

                // The field is filled only when a non-empty common_deal_until is stored.
                if (menuItem.dataStr != null && !menuItem.dataStr.isEmpty()) {
                    try {
                        JSONObject datePickerJsonObject = new JSONObject(menuItem.dataStr);
                        if (!datePickerJsonObject.getString("common_deal_until").isEmpty()) {
                            ((DatePickerViewHolder) holder).input_txt.setText(datePickerJsonObject.getString("common_deal_until"));
                        }
                    } catch (JSONException e) {}
                }
                break;
            case 48: // ACTION_WELCOME_MESSAGE
                WelcomeMsgViewHolder welcomeMsgViewHolder = ((WelcomeMsgViewHolder) holder);
                cardView = welcomeMsgViewHolder.cardView;
                // The row's hint is shown as the descriptive line under the header.
                welcomeMsgViewHolder.welcome_msg_subdesc_txt.setText(menuItem.hint);

                Switch welcome_msg_switch_btn_row = welcomeMsgViewHolder.switch_btn;
                welcome_msg_switch_btn_row.setEnabled(menuItem.isEnabled);
                if (menuItem.dataStr != null && !menuItem.dataStr.isEmpty()) {
                    try {
                        JSONObject welcomeMsgJsonObject = new JSONObject(menuItem.dataStr);
                        // The switch is on exactly when the stored message is non-empty.
                        welcome_msg_switch_btn_row.setChecked(!welcomeMsgJsonObject.getString("welcome_message").isEmpty());
                        if (!welcomeMsgJsonObject.getString("welcome_message").isEmpty()) {
                            ((WelcomeMsgViewHolder) holder).welcome_msg_txt.setText(welcomeMsgJsonObject.getString("welcome_message"));
                        }
                    } catch (JSONException e) {}
                }
                break;
            case 31: // ACTION_SEARCH_VIEW
                // setQuery with submit false fires onQueryTextChange, which can start a suggestion
                // fetch. An empty value also clears any shown suggestions first.
                if (menuItem.dataStr != null && !menuItem.dataStr.isEmpty()) {
                    ((SearchViewHolder) holder).searchView_txt.setQuery(menuItem.dataStr, false);
                } else {
                    ((SearchViewHolder) holder).adapterArray.clear();
                    ((SearchViewHolder) holder).adapter.notifyDataSetChanged();
                    ((SearchViewHolder) holder).searchView_txt.setQuery("", false);
                }
                // Because this reset runs before the tint check below, search rows are always
                // painted white.
                menuItem.valStatus = "";
                cardView = ((SearchViewHolder) holder).cardView;
                break;
            default:
                cardView = null;
        }

        // Card margins come from rowPosition, with m standing for the margin: 1 gives top 2 px, 4
        // top m, 2 bottom 2 px, 5 bottom 9m, 3 both 2 px, and any other value no vertical margin.
        // For example, m of 30 px gives rowPosition 5 a 270 px bottom margin.
        if (cardView != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
            if (menuItem.rowPosition == 1) {
                params.setMargins(margin_5,2,margin_5,0);
            }
            else if (menuItem.rowPosition == 4) {
                params.setMargins(margin_5,margin_5,margin_5,0);
            }
            else if (menuItem.rowPosition == 2){
                params.setMargins(margin_5,0,margin_5,2);
            }
            else if (menuItem.rowPosition == 5){
                params.setMargins(margin_5,0,margin_5,margin_5 * 9);
            }
            else if (menuItem.rowPosition == 3){
                params.setMargins(margin_5,2,margin_5,2);
            }
            else{
                params.setMargins(margin_5,0,margin_5,0);
            }
            // The params object was changed in place, so a layout pass is requested to apply the
            // new margins.
            cardView.requestLayout();

            // valStatus must be non-null here. Only the exact value "error" gives the error fill;
            // everything else is white.
            if (menuItem.valStatus.equals("error")) {
                cardView.setBackgroundColor(resources.getColor(R.color.error_fill));
            } else {
                cardView.setBackgroundColor(resources.getColor(R.color.white));
            }
        }

        // The row shows as selected when the item's selectedIndex equals this position.
        holder.itemView.setSelected(menuItem.selectedIndex == position);
        // A hidden row is both GONE and sized 0 by 0 so it takes no space. Visible rows get
        // full-width, wrap-content params back on every bind because holders are reused.
        if(menuItem.isHidden) {
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount() {
        // Counts only the displayed, possibly filtered rows.
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        // Returns a new Filter on each call. The search always runs over the full list, never over
        // an earlier filtered result.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                LinkedHashMap<String, ItemObj> filteredResult = list;
                // Empty text restores the full list. Otherwise a row is kept when its type is not
                // 0 and its lowercased title contains the lowercased text: "bal" keeps "Balcony"
                // and drops header rows.
                if (!charString.isEmpty()) {
                    LinkedHashMap<String, ItemObj> filteredList2 = new LinkedHashMap<>();
                    for (Map.Entry<String, ItemObj> itemEntry : list.entrySet()) {
                        ItemObj itemObj = itemEntry.getValue();
                        if (itemObj.type != 0 && itemObj.title.toLowerCase().contains(charString.toLowerCase())) {
                            // Re-keyed by itemObj.key, so two rows sharing a key keep only the
                            // later one.
                            filteredList2.put(itemObj.key, itemObj);
                        }
                    }
                    filteredResult = filteredList2;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredResult;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the displayed rows and redraws, so positions from then on index the
                // filtered map.
                filteredList = (LinkedHashMap<String, ItemObj>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * The only way to set the listener that every holder calls.
     */
    public void setOnClick(PostAdAdapter.OnItemClicked click) {
        onClick = click;
    }

    /**
     * Replaces both maps, which drops any active filter. This method does not notify RecyclerView.
     */
    public void setData(LinkedHashMap<String, ItemObj> list) {
        this.list = list;
        this.filteredList = list;
    }

    /**
     * Must be called before any search row is created.
     */
    public void setApp(SharedData app) {
        this.app = app;
    }

    /**
     * Affects rows bound after this call; rows already shown keep their state until they are
     * rebound.
     */
    public void setIsHousePlus(boolean isHousePlus) {
        this.isHousePlus = isHousePlus;
    }

    /**
     * The bitmap at the row's dataStr loads in the background and is set on target when it
     * arrives. dataStr is cleared after success, so the image loads once and later binds leave
     * the ImageView as it is. On failure dataStr stays set and the next bind tries again.
     */
    private void loadImageOnce(ItemObj menuItem, ImageView target) {
        Ion.with(context)
                .load(menuItem.dataStr)
                .withBitmap()
                .asBitmap()
                .setCallback((e, bitmap) -> {
                    if (e != null) {
                        e.printStackTrace();
                        return;
                    }
                    target.setImageBitmap(bitmap);
                    menuItem.dataStr = null;
                });
    }

    /**
     * Returns a new array holding every filter except InputFilterMinMax instances, in their
     * original order. An empty input gives an empty array.
     */
    private static InputFilter[] withoutMinMax(InputFilter[] filters) {
        List<InputFilter> kept = new ArrayList<>();
        for (InputFilter filter : filters) {
            if (!(filter instanceof InputFilterMinMax)) {
                kept.add(filter);
            }
        }
        return kept.toArray(new InputFilter[0]);
    }
}
