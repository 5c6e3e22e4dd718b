// Stand-in for the TedPicker image picker, which no registry here serves: it lets the user pick
// images with the system picker and returns them as the callers read them.
package com.gun0912.tedpicker;

/** How the picker looks and how many images it takes; set with ImagePickerActivity.setConfig. */
public class Config {

    private int cameraHeight;
    private int toolbarTitleRes;
    private int selectionMin = 1;
    private int selectionLimit = Integer.MAX_VALUE;
    private int photoUploadLimit = Integer.MAX_VALUE;
    private int selectedBottomHeight;
    private int selectedCloseImage;
    private boolean flashOn;

    public void setCameraHeight(int dimenRes) {
        this.cameraHeight = dimenRes;
    }

    public void setToolbarTitleRes(int stringRes) {
        this.toolbarTitleRes = stringRes;
    }

    public void setSelectionMin(int selectionMin) {
        this.selectionMin = selectionMin;
    }

    /** How many images one pick may return. */
    public void setSelectionLimit(int selectionLimit) {
        this.selectionLimit = selectionLimit;
    }

    /** How many images the caller's item may hold in all. */
    public void setPhotoUploadLimit(int photoUploadLimit) {
        this.photoUploadLimit = photoUploadLimit;
    }

    public void setSelectedBottomHeight(int dimenRes) {
        this.selectedBottomHeight = dimenRes;
    }

    public void setSelectedCloseImage(int drawableRes) {
        this.selectedCloseImage = drawableRes;
    }

    public void setFlashOn(boolean flashOn) {
        this.flashOn = flashOn;
    }

    public int getCameraHeight() {
        return cameraHeight;
    }

    public int getToolbarTitleRes() {
        return toolbarTitleRes;
    }

    public int getSelectionMin() {
        return selectionMin;
    }

    public int getSelectionLimit() {
        return selectionLimit;
    }

    public int getPhotoUploadLimit() {
        return photoUploadLimit;
    }

    public int getSelectedBottomHeight() {
        return selectedBottomHeight;
    }

    public int getSelectedCloseImage() {
        return selectedCloseImage;
    }

    public boolean isFlashOn() {
        return flashOn;
    }
}
