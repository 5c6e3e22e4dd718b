/*
 * Shows a searchable list built from the ItemObj passed in the intent, with each group's
 * sub-entries placed under a section header, and returns the user's choice to the caller. onCreate
 * flattens the group JSON into an ordered map of header and row ItemObjs and hands it, with the
 * current selection array, to ListSearchTableAdapter. The SearchView sends every query change to
 * the adapter's filter. In single mode, tapping a selectable row or an enabled header finishes
 * with that item. In multiple mode, taps edit selectedData, which the done item writes back into
 * itemObj; the clear item returns itemObj with its selection nulled.
 */
package com.selbevia.housekg;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.common.SimpleItemDecorator;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.ItemObj;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSearchTableView extends RootActivity implements ListSearchTableAdapter.OnItemClicked {

    /**
     * Built once in onCreate from items and selectedData; the search view's filter and the click
     * callback both go through it.
     */
    private ListSearchTableAdapter adapter;

    /**
     * Read from the "isMultiple" extra; it decides the key scheme, the row type (12 checkable or 5
     * selectable), which taps finish the screen and which menu items show.
     */
    private boolean isMultiple = false;

    /**
     * The request object from the caller; its key, subkey, jsonkey, dataStr, selectedIndex and
     * selectedData drive the build, and it is sent back on done and clear.
     */
    public ItemObj itemObj;
    private RecyclerView recyclerView;
    private SearchView searchView;

    /**
     * Chosen records in multiple mode, seeded from itemObj.selectedData; the same array is handed
     * to the adapter and edited in onItemClick.
     */
    private JSONArray selectedData;
    /**
     * Insertion-ordered, so rows display in build order; an entry with a key already present
     * replaces the earlier value in place.
     */
    public LinkedHashMap<String, ItemObj> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_list_search_table_view);

        searchView = findViewById(R.id.searchView);

        Intent intent = getIntent();

        if (intent.hasExtra("title"))
            setTitle(intent.getStringExtra("title"));

        if (intent.hasExtra("isMultiple"))
            isMultiple = intent.getBooleanExtra("isMultiple", isMultiple);

        if (intent.hasExtra("itemObj")) {
            itemObj = (ItemObj) intent.getSerializableExtra("itemObj");
            try {
                if (itemObj.defaultTitle != null && !itemObj.defaultTitle.isEmpty()) {
                    searchView.setQueryHint(itemObj.defaultTitle);
                    searchView.setIconifiedByDefault(false);
                }

                selectedData = (itemObj.selectedData != null) ? new JSONArray(itemObj.selectedData) : new JSONArray();

                // The caller's position for this field, copied onto every header and row so the
                // returned item carries it back.
                int adapterPosition = intent.getIntExtra("position", 0);

                items = new LinkedHashMap<>();
                boolean isEnabled = true;

                // In single mode, headers of the "builder" list cannot be chosen themselves.
                if (itemObj.key.equals("builder")) {
                    isEnabled = false;
                }
                
                // The groups come from dataStr when present, otherwise from the values of the
                // app's map data for itemObj.key; each group needs "id", "name" and a child array
                // under jsonkey.
                JSONArray datas = (itemObj.dataStr == null) ? new JSONArray(app.getMapData(itemObj.key).values()) : new JSONArray(itemObj.dataStr);
                
                // Flat position of each header and row as built; a row is marked with
                // itemObj.selectedIndex only when its position equals it. Example: a group with
                // two children gives header 0 and rows 1 and 2, and the next header gets 3.
                int totalIndex = 0;
                for (int i = 0; i < datas.length(); i++) {
                    JSONObject citem = (JSONObject) datas.get(i);

                    // Multiple mode keys headers by loop index ("key__0"), single mode by group id
                    // ("key__17").
                    String key = isMultiple ? itemObj.key + "__" + i : itemObj.key + "__" + citem.getString("id");

                    // Groups without a child array, or with an empty one, are skipped and take no
                    // position in totalIndex.
                    if (!citem.has(itemObj.jsonkey) || citem.getJSONArray(itemObj.jsonkey).length() <= 0) continue;

                    // section header (type 0)
                    ItemObj listHeaderItem = new ItemObj("", citem.getString("name"), 0, key, true, true, -1);

                    listHeaderItem.adapterPosition = adapterPosition;
                    // Headers get the enabled flag and district data only in single mode; in
                    // multiple mode they stay plain section titles.
                    if (!isMultiple) {
                        listHeaderItem.isEnabled = isEnabled;

                        if (itemObj.key.equals("district")) {
                            // A district header carries the whole group JSON, so choosing the
                            // header returns every child of that district.
                            listHeaderItem.selectedData = citem.toString();
                        }
                    }
                    items.put(key, listHeaderItem);
                    totalIndex ++;

                    JSONArray subitems = citem.getJSONArray(itemObj.jsonkey);
                    for (int j = 0; j < subitems.length(); j++) {
                        JSONObject subitem = (JSONObject) subitems.get(j);
                        ItemObj subItemObj;
                        String subKey;

                        if (isMultiple) {
                            // checkable row (type 12)
                            subKey = itemObj.subkey + "__" + i + "__" + j;
                            String title = subitem.getString("name");
                            subItemObj = new ItemObj("", title, 12, subKey, true, true, (totalIndex == itemObj.selectedIndex) ? itemObj.selectedIndex : -1);

                            // When the new row has no dataStr, it gets a record with status false
                            // and the child's id, district id, name and coordinates (zoom defaults
                            // to 15); onItemClick parses this record and matches it against
                            // selectedData.
                            if (subItemObj.dataStr == null) {
                                JSONObject obj = new JSONObject();
                                obj.put("status", false);
                                obj.put("id", subitem.getInt("id"));
                                obj.put("district_id", citem.getInt("id"));
                                obj.put("name", subitem.getString("name"));
                                obj.put("latitude", subitem.getDouble("latitude"));
                                obj.put("longitude", subitem.getDouble("longitude"));
                                obj.put("zoom", (subitem.has("zoom")) ? subitem.getInt("zoom") : 15);

                                subItemObj.dataStr = obj.toString();
                            }

                        } else {
                            // selectable row (type 5)
                            subKey = itemObj.key + "__" + citem.getString("id") + "__" + subitem.getString("id");
                            // Joins group and child names with "__", for example "Center__Block
                            // 5"; dataStr keeps only the child id.
                            String title = citem.getString("name") + "__" + subitem.getString("name");
                            subItemObj = new ItemObj("", title, 5, subKey, true, true, (totalIndex == itemObj.selectedIndex) ? itemObj.selectedIndex : -1);
                            subItemObj.dataStr = subitem.getString("id");

                            // District rows also carry the child JSON as their selected data.
                            if (itemObj.key.equals("district"))
                                subItemObj.selectedData = subitem.toString();
                        }
                        subItemObj.adapterPosition = adapterPosition;
                        items.put(subKey, subItemObj);
                        totalIndex ++;
                    }
                }

            }catch (JSONException e) { }

            adapter = new ListSearchTableAdapter(this, items, selectedData);
        } else {
            finish();
            return;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        Drawable divider = ContextCompat.getDrawable(this, R.drawable.divider);
        RecyclerView.ItemDecoration itemDecoration = new SimpleItemDecorator(divider, 0);
        recyclerView.addItemDecoration(itemDecoration);


        // A tap anywhere on the collapsed search view expands it for typing.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setIconified(false);
            }
        });

        // Both submit and every text change re-run the adapter filter; returning false keeps the
        // SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                adapter.getFilter().filter(s);
                return false;
            }
        });

    }

    @Override
    public void onItemClick(int position, ItemObj item) {

        // a selectable row or an enabled header in single mode returns the choice; a checkable row toggles it
        if (item.type == 5 || (item.type == 0 && !isMultiple && item.isEnabled)) {
            Intent intent = new Intent();
            // The tapped position is stored so the caller can restore the same highlighted row
            // next time.
            item.selectedIndex = position;
            intent.putExtra("data", item);
            setResult(RESULT_OK, intent);
            finish();

        } else if (item.type == 12) {
            try {
                // The record's "status" decides: true adds it unless an equal record is already
                // present, and false removes the matching entry if one is found.
                JSONObject obj = new JSONObject(item.dataStr);
                if (obj.getBoolean("status")) {
                    if (!Utilities.isContainJsonObj(obj, selectedData))
                        selectedData.put(obj);
                } else {
                    int idx = Utilities.getIndexInJsonArray(obj, selectedData);
                    if (idx >= 0) selectedData.remove(idx);
                }

            } catch (JSONException e) {}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_clear, menu);

        // Multiple mode replaces clear with done; single mode on the district list shows neither
        // extra action.
        if (isMultiple) {
            menu.findItem(R.id.menu_item_done).setVisible(true);
            menu.findItem(R.id.menu_item_clear).setVisible(false);

        } else if (itemObj != null) {
            if (itemObj.key.equals("district")) {
                menu.findItem(R.id.menu_item_clear).setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Only in multiple mode does done write the collected records, as a JSON string, into
        // itemObj before returning it.
        if (isMultiple && id == R.id.menu_item_done) {
            Intent intent = new Intent();
            itemObj.selectedData = selectedData.toString();
            intent.putExtra("data", itemObj);
            setResult(RESULT_OK, intent);
            finish();
        }

        // Clear returns itemObj with its selection set to null, letting the caller reset the
        // field.
        if (id == R.id.menu_item_clear) {
            Intent intent = new Intent();
            itemObj.selectedData = null;
            intent.putExtra("data", itemObj);
            setResult(RESULT_OK, intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


}
