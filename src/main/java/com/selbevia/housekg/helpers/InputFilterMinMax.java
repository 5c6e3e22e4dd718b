/*
 * Limits text input to decimal numbers within a range and to at most one digit after the point.
 * filter builds the text the edit would produce, then returns null to accept it or an empty string
 * to drop the inserted text. The bounds may be given in either order, as floats or as strings.
 */
package com.selbevia.housekg.helpers;

import android.text.InputFilter;
import android.text.Spanned;

/*
* Class for limiting user input values
*/
public class InputFilterMinMax implements InputFilter {

    private final float min;
    private final float max;

    public InputFilterMinMax(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        // Each string must parse as a float, or the constructor throws NumberFormatException.
        this.min = Float.valueOf(min);
        this.max = Float.valueOf(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {

            // A lone point typed into an empty field becomes "0.". Otherwise "." would fail to
            // parse below and be dropped.
            if(source.equals(".") && dest.toString().length() == 0) {
                return "0.";
            }

            if(dest.toString().contains(".")){
                int index  = dest.toString().indexOf(".");
                String mpart = dest.toString().substring(index);
                // Once the field holds exactly one digit after its point (e.g. "3.5" gives ".5"),
                // any further insertion is replaced by nothing.
                if(mpart.length() == 2){
                    return "";
                }
            }

            // Source replaces the selected range of dest at the cursor position. Unparsable text ends up
            // in the catch and is rejected.
            float input = Float.valueOf(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            if (isInRange(min, max, input))
                return null;
        } catch (Exception nfe) { }
        return "";
    }

    private boolean isInRange(float a, float b, float c) {
        // Bounds work in either order, so (10, 1) accepts 5 just as (1, 10) does; both ends are
        // inclusive.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
