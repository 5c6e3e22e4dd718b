/*
 * Shows a list of name/value pairs from a JSONArray. Each pair goes into a row with a title text
 * and a number text. The row count comes from this array, not from the ArrayAdapter's own list.
 * Rows are reused through a ViewHolder kept in the view's tag.
 */
package com.selbevia.housekg.userprofile;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selbevia.housekg.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCabinetAdsAdapter extends ArrayAdapter<JSONObject>{

    private LayoutInflater inflater;
    private ViewHolder holder;
    private JSONArray jsonArray;

    public UserCabinetAdsAdapter(Context context) {
        super(context, R.layout.row_text_number_icon);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        jsonArray = new JSONArray();
    }

    /**
     * Only replaces the array reference, so the new rows show on the adapter's next refresh; data
     * must not be null, since getCount calls length() on it.
     */
    public void setData(JSONArray data) {
        jsonArray = data;
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        View row=convertView;
        try {
            JSONObject jsonObject = jsonArray.getJSONObject(position);

            // A new row is inflated only when there is no recycled view; a reused row gets its
            // holder from its tag, so findViewById is not called again.
            if (row == null) {
                row = inflater.inflate(R.layout.row_text_number_icon, null, true);

                holder = new ViewHolder();
                holder.title_txt = row.findViewById(R.id.title_txt);
                holder.number_txt = row.findViewById(R.id.number_txt);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            holder.title_txt.setText(jsonObject.getString("name"));
            holder.number_txt.setText(jsonObject.getString("value"));

        } catch (JSONException e) {
            // If "name" or "value" is missing, the row keeps the texts it had before, and it is
            // still returned.
            Log.d("MyActivity", "JSONException = " + e.toString());
        }

        return row;
    }

    private class ViewHolder {
        private TextView title_txt;
        private TextView number_txt;
    }
}
