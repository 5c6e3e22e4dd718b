package com.selbevia.housekg.models;

/**
 * A row of the user's phones/emails list. type: 51 phone, 52 email, 53 "add phone" row,
 * 54 "add email" row; data is the phone or email ("" for the add rows).
 */
public class UserPhoneItem {
    public String data;
    public int type;

    public UserPhoneItem(String data, int type) {
        this.data = data;
        this.type = type;
    }
}
