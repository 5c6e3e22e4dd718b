/*
 * Formats phone-number input in an EditText against a fixed pattern, where '9' stands for any
 * character and every other pattern character is a literal to insert. The constructor caps input
 * at the pattern's length. onTextChanged checks new input with isValid and, when a literal is
 * missing, inserts it, writes the text back and moves the cursor to the end.
 */
package com.selbevia.housekg.helpers;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

public class PhoneTextFormatter implements TextWatcher {
    private EditText mEditText;
    private String mPattern;

    public PhoneTextFormatter(EditText editText, String pattern) {
        mEditText = editText;
        mPattern = pattern;
        // Set length filter
        int length = pattern.length();

        // This replaces any filters already set on the field.
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    // Insert the pattern's fixed characters when the entered text doesn't match it
    @Override
    public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
        StringBuilder phone = new StringBuilder(s);
        // matches needs the whole string to match, so this clears only a field holding exactly
        // "0".
        if(phone.toString().matches("^0")){
            mEditText.setText("");
        }
        // arg3 is the number of characters just added, so deletions are never reformatted.
        if (arg3 > 0 && !isValid(phone.toString())) {
            // With pattern "(999) 999", typing "5" after "(1234" gives "(12345"; ")" is inserted
            // at 4 and a space at 5, giving "(123) 45". The bound is reread each pass as
            // insertions lengthen the text.
            for (int i = 0; i < phone.length()-1; i++) {
                try {
                    char c = mPattern.charAt(i);
                    if(c != '9' && c != phone.charAt(i))
                    {
                        phone.insert(i, c);
                    }
                } catch (StringIndexOutOfBoundsException exception) {
                    // Thrown once i passes the pattern's end; the loop still continues and phone
                    // is written back below.
                    mEditText.setText("");
                }
            }

            mEditText.setText(phone);
            // The cursor goes to the end because inserted literals shift positions.
            mEditText.setSelection(mEditText.getText().length());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private boolean isValid(String phone) {

        // Check each entered phone item against valid format
        for (int i = 0; i < phone.length()-1; i++) {
            char c = mPattern.charAt(i);
            if(c != '9' && c != phone.charAt(i))
            {
                return false;
            }
        }
        return true;
    }
}
