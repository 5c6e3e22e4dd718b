package com.selbevia.housekg.helpers;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.selbevia.housekg.models.CountryCodeItem;

import java.util.List;

/**
 * Spinner adapter for the dial codes: the layout's root is a TextView that shows each item's
 * name (CountryCodeItem.toString()), in the closed spinner and in the drop-down list.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<CountryCodeItem> {

    public CustomSpinnerAdapter(Context context, int resource, List<CountryCodeItem> objects) {
        super(context, resource, objects);
        setDropDownViewResource(resource);
    }
}
