/*
 * Holds the settings of one entry as public fields: labels, keys, selection, validation status and
 * display flags. Both constructors fill the core values through setAdapterObj, and the second also
 * sets rowPosition. The class is Serializable, but obj is transient, so after deserialization it
 * comes back null.
 */
package com.selbevia.housekg.models;

import java.io.Serializable;

public class ItemObj implements Serializable {
    public int type = 0;
    public int selectedIndex;
    public int inputType = 0; //by default
    public String jsonkey            = null;
    public String subkey             = null;
    public String hint, title;
    public String key, defaultTitle;
    public String valStatus          = "normal";
    public String dataStr            = null;
    public String filterStr          = null;
    public String selectedData       = null;
    public Integer adapterPosition   = null;
    /**
     * isEnabled and isRequired have no initializer; both constructors set them from their
     * arguments.
     */
    public boolean isEnabled, isHidden = false, isShowClearIcon = false, isSkipSearch = false, isRequired;
    public int rowPosition           = 0;
    public String anyChoiceStr       = "";
    public transient Object obj      = null;
    public boolean isShowArrowIcon   = false;

    public ItemObj(String hint, String title, int type, String key, boolean isEnabled, boolean isRequired, int selectedIndex){
        setAdapterObj(hint, title, type, key, isEnabled, isRequired, selectedIndex);
    }

    public ItemObj(String hint, String title, int type, String key, boolean isEnabled, boolean isRequired, int selectedIndex, int rowPos){
        setAdapterObj(hint, title, type, key, isEnabled, isRequired, selectedIndex);
        this.rowPosition = rowPos;
    }

    private void setAdapterObj(String hint, String title, int type, String key, boolean isEnabled, boolean isRequired, int selectedIndex){
        this.hint          = hint;
        this.title         = title;
        this.type          = type;
        this.key           = key;
        this.isEnabled     = isEnabled;
        this.selectedIndex = selectedIndex;
        this.isRequired    = isRequired;
    }


    /**
     * Builds the copy through the seven-argument constructor instead of Object.clone, so Cloneable
     * is not needed. It then copies every remaining field, rowPosition included. The copy is
     * shallow: obj is the same reference in both items, so a change made through one item's obj
     * shows in the other.
     */
    @Override
    public ItemObj clone(){
        ItemObj item       = new ItemObj(this.hint, this.title, this.type, this.key, this.isEnabled, this.isRequired, this.selectedIndex);
        item.jsonkey       = this.jsonkey;
        item.subkey        = this.subkey;
        item.isHidden      = this.isHidden;
        item.valStatus     = this.valStatus;
        item.dataStr       = this.dataStr;
        item.selectedData  = this.selectedData;
        item.rowPosition   = this.rowPosition;
        item.anyChoiceStr  = this.anyChoiceStr;
        item.adapterPosition   = this.adapterPosition;
        item.obj           = this.obj;
        item.inputType     = this.inputType;
        item.isShowClearIcon = this.isShowClearIcon;
        item.filterStr     = this.filterStr;
        item.isShowArrowIcon = this.isShowArrowIcon;
        item.defaultTitle  = this.defaultTitle;
        item.isSkipSearch  = this.isSkipSearch;
        return item;
    }
}
