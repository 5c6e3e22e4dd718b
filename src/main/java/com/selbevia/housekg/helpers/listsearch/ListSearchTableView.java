/*
 * Builds a searchable, grouped list from JSON and returns the user's choice to the calling screen.
 * onCreate reads the item descriptor from the intent and turns each parent object that has a
 * non-empty child array into a header entry followed by its child entries, kept in an
 * insertion-ordered map. It hands that map, together with the current selection, to
 * ListSearchTableAdapter, which reports taps back through onItemClick. In single mode a tap on a
 * pickable row finishes with that row. In multiple mode taps toggle entries in selectedData, which
 * is returned only when the done menu item is pressed.
 */
package com.selbevia.housekg.helpers.listsearch;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.SimpleItemDecorator;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.pages.RequestResidentialComplexActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSearchTableView extends RootActivity implements ListSearchTableAdapter.OnItemClicked {

    private ListSearchTableAdapter adapter;
    /**
     * Insertion order is what the list shows: each header is followed by its children. Putting a
     * key that already exists replaces the value but keeps its first slot.
     */
    public LinkedHashMap<String, ItemObj> items;
    public ItemObj itemObj;
    /**
     * Current selection in multiple mode, as an array of child data objects. The same instance is
     * given to the adapter and changed in place by onItemClick.
     */
    private JSONArray selectedData;
    private boolean isMultiple = false;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_list_search_table_view);
        this.searchView = findViewById(R.id.searchView);

        Intent intent = getIntent();

        if (intent.hasExtra("title")) {
            setTitle(intent.getStringExtra("title"));
        }

        // Multiple mode is on only when the extra is present and true; a missing extra leaves
        // single mode.
        if (intent.hasExtra("isMultiple") && intent.getBooleanExtra("isMultiple", isMultiple)) {
            isMultiple = true;

        }

        if (intent.hasExtra("itemObj")) {

            this.itemObj = (ItemObj) intent.getSerializableExtra("itemObj");
            try {

                // The hint is set and the search field expanded only when defaultTitle is
                // non-empty.
                if (this.itemObj.defaultTitle != null && !this.itemObj.defaultTitle.isEmpty()) {

                    this.searchView.setQueryHint(this.itemObj.defaultTitle);

                    this.searchView.setIconifiedByDefault(false);
                }

                // Restores a previous selection from its serialized form; a malformed string jumps
                // to the catch block.
                selectedData = this.itemObj.selectedData != null ? new JSONArray(
                        this.itemObj.selectedData) : new JSONArray();

                // The caller's row position is copied onto every header and child, so whichever
                // item is returned carries it back.
                int adapterPosition = intent.getIntExtra("position", 0);
                this.items = new LinkedHashMap<>();

                // For "builder", headers are not pickable in single mode.
                boolean isItemEnabled = itemObj.key.equals("builder") ? false : true;

                JSONArray jsonArray;

                // The rows come from the descriptor's own dataStr when present, otherwise from the
                // app's map data for this key.
                if (this.itemObj.dataStr == null) {

                    jsonArray = new JSONArray(app.getMapData(itemObj.key).values());

                } else {

                    jsonArray = new JSONArray(this.itemObj.dataStr);
                }

                // A running index over headers and children in map order. For two parents with two
                // children each, the headers get 0 and 3 and the children 1, 2, 4 and 5, so
                // selectedIndex 4 marks the second parent's first child.
                int position = 0;

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonParent = (JSONObject) jsonArray.get(i);

                    //parent obj
                    String parentKey = this.isMultiple ? this.itemObj.key + "__" + i : this.itemObj.key + "__" + jsonParent.getString("id");

                    // Parents without the child array, or with an empty one, are skipped and get
                    // no header.
                    if (jsonParent.has(this.itemObj.jsonkey) && jsonParent.getJSONArray(this.itemObj.jsonkey).length() > 0) {

                        //надо обозначить заголовок (нетализируемый)
                        ItemObj itemHeader = new ItemObj("", jsonParent.getString("name"), 0, parentKey, true, true, -1);

                        itemHeader.adapterPosition = adapterPosition;
                        // The header carries the parent id in obj.
                        itemHeader.obj = jsonParent.getInt("id");

                        if (!this.isMultiple) {

                            itemHeader.isEnabled = isItemEnabled; //блок для пользователя, только для режима одиночного выбора

                            // For "district", a picked header returns the whole parent JSON.
                            if (this.itemObj.key.equals("district")) {
                                itemHeader.selectedData = jsonParent.toString();
                            }
                        }

                        items.put(parentKey, itemHeader);

                        position = position + 1;

                        JSONArray jsonChild = jsonParent.getJSONArray(this.itemObj.jsonkey);

                        for (int j = 0; j < jsonChild.length(); j++) {

                            JSONObject jsonSubChild = (JSONObject) jsonChild.get(j);

                            String subKey;
                            String title;
                            int type;
                            ItemObj itemObj;

                            if (this.isMultiple) {
                                // For example, subkey "micro" with i=1 and j=0 gives
                                // "micro__1__0".
                                subKey = this.itemObj.subkey + "__" + i + "__" + j;
                                title = jsonSubChild.getString("name");

                                type = 12; //сложный тип

                                itemObj = new ItemObj("", title, type, subKey, true, true,
                                        position == this.itemObj.selectedIndex ? this.itemObj.selectedIndex : -1);

                                if (itemObj.dataStr == null) {

                                    // "status" starts false, and onItemClick reads it to decide
                                    // whether to add the entry to selectedData or remove it.
                                    // latitude and longitude are read with getDouble, so a child
                                    // without them raises JSONException and stops the build. zoom
                                    // falls back to 15.
                                    JSONObject dataStrObj = new JSONObject();

                                    dataStrObj.put("status", false);
                                    dataStrObj.put("id", jsonSubChild.getInt("id"));
                                    dataStrObj.put("parent_id", jsonParent.getInt("id"));
                                    dataStrObj.put("parent_key", parentKey);
                                    dataStrObj.put("district_id", jsonParent.getInt("id"));

                                    dataStrObj.put("name", jsonSubChild.getString("name"));
                                    dataStrObj.put("latitude", jsonSubChild.getDouble("latitude"));
                                    dataStrObj.put("longitude", jsonSubChild.getDouble("longitude"));

                                    dataStrObj.put("zoom", jsonSubChild.has("zoom") ? jsonSubChild.getInt("zoom") : 15);

                                    itemObj.dataStr = dataStrObj.toString();
                                }

                            } else {

                                // The title joins both names with "__", e.g. parent "Center" and
                                // child "Block 5" give "Center__Block 5".
                                subKey = this.itemObj.key + "__" + jsonParent.getString("id") + "__" + jsonSubChild.getString("id");
                                title = jsonParent.getString("name") + "__" + jsonSubChild.getString("name");

                                type = 5; //простой тип

                                itemObj = new ItemObj("", title, type, subKey, true, true,
                                        position == this.itemObj.selectedIndex ? this.itemObj.selectedIndex : -1);

                                JSONObject dataStrObj = new JSONObject();
                                dataStrObj.put("id", jsonSubChild.getInt("id"));
                                dataStrObj.put("parent_id", jsonParent.getInt("id"));
                                dataStrObj.put("parent_key", parentKey);

                                itemObj.dataStr = dataStrObj.toString();

                                // For "district", the child's raw JSON travels with the picked
                                // item.
                                if (this.itemObj.key.equals("district")) {
                                    itemObj.selectedData = jsonSubChild.toString();
                                }
                            }

                            itemObj.adapterPosition = adapterPosition;
                            items.put(subKey, itemObj);

                            position = position + 1;
                        }
                    }
                }
            } catch (JSONException e) {
                // Any JSON error stops the build: entries added before it stay, and the fields are
                // made non-null for the adapter.
                Log.d("MyActivity", "JSONException e = " + e);
                if (selectedData == null) {
                    selectedData = new JSONArray();
                }
                if (this.items == null) {
                    this.items = new LinkedHashMap<>();
                }
            }

            // The adapter is created only inside the itemObj branch.
            adapter = new ListSearchTableAdapter(this, this.items, selectedData);
        }

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);

        RecyclerView recyclerView = findViewById(R.id.recycleView);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new SimpleItemDecorator(ContextCompat.getDrawable(this, R.drawable.divider), 0));

        // Tapping the collapsed search view expands it for typing.
        this.searchView.setOnClickListener(v -> this.searchView.setIconified(false));

        // Both submit and every text change re-filter the adapter. Returning false leaves
        // SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });
    }

    @Override
    public void onItemClick(int status, ItemObj item) {

        // Type 5 children always finish; type 0 headers finish only in single mode and when
        // enabled. The adapter-supplied status is stored as selectedIndex before the item is
        // returned.
        if (item.type == 5 || (item.type == 0 && !this.isMultiple && item.isEnabled)) {

            Intent output = new Intent();
            item.selectedIndex = status;
            output.putExtra("data", item);

            setResult(RESULT_OK, output);
            finish();

        } else if (item.type == 12) {

            try {

                JSONObject itemData = new JSONObject(item.dataStr);

                if (itemData.getBoolean("status")) {

                    // The entry is added only when isContainJsonObj returns false, so repeated
                    // checks do not append twice.
                    if (!Utilities.isContainJsonObj(itemData, this.selectedData)) {
                        this.selectedData.put(itemData);
                    }

                } else {

                    int index = Utilities.getIndexInJsonArray(itemData, this.selectedData);

                    // An entry is removed only when the helper returns a non-negative index.
                    if (index >= 0) {
                        this.selectedData.remove(index);
                    }
                }

            } catch (JSONException e) {

                Log.d("MyActivity", "JSONException e = " + e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_list_table_view, menu);

        // Multiple mode shows done and hides clear. In single mode, "district" hides clear,
        // "builder" shows help with a white 20dp icon, and other keys keep the menu resource
        // defaults.
        if (this.isMultiple) {

            menu.findItem(R.id.menu_item_done).setVisible(true);
            menu.findItem(R.id.menu_item_clear).setVisible(false);

        } else {

            if (this.itemObj != null && this.itemObj.key.equals("district")) {
                menu.findItem(R.id.menu_item_clear).setVisible(false);

            } else if (this.itemObj.key.equals("builder")) {

                MenuItem menuItem = menu.findItem(R.id.menu_item_help);

                menuItem.setIcon(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_help).color(Color.WHITE).sizeDp(20));
                menuItem.setVisible(true);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (this.isMultiple) {

            if (id == R.id.menu_item_done) {

                Intent output = new Intent();
                // Serializes the accumulated selection into the descriptor and returns that
                // descriptor, not a single row.
                this.itemObj.selectedData = this.selectedData.toString();

                output.putExtra("data", this.itemObj);

                setResult(RESULT_OK, output);
                finish();
            }

        } else {

            if (id == R.id.menu_item_clear) {

                Intent output = new Intent();
                // Clear returns the descriptor with its selection set to null.
                this.itemObj.selectedData = null;

                output.putExtra("data", this.itemObj);

                setResult(RESULT_OK, output);
                finish();

            } else if (id == R.id.menu_item_help) {

                // Help opens another screen without finishing, so this list stays on the back
                // stack.
                startActivity(new Intent(ListSearchTableView.this, RequestResidentialComplexActivity.class));
            }
        }

        // Every path falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }
}
