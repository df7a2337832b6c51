package com.brirato.common;

/** Told which image of an ImagePickerDialog was picked. */
public interface ImagePickerListener {

    /** index: the picked image's place in the dialog's list; requestCode: ImagePickerDialog.REQUEST_CODE. */
    void onImagePicked(int index, int requestCode);
}
