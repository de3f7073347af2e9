/*
 * Wraps single platform calls and field assignments in static methods: one builds an ExifInterface
 * from a file descriptor, three set fields on BitmapFactory.Options, and two forward to a
 * permission fragment's and an edit text's own methods. None keeps state, checks arguments or
 * catches errors, so a null argument or an IOException reaches the caller unchanged.
 */
package com.gartalin.playback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.ExifInterface;
import android.view.ActionMode;

import com.hjq.permissions.PermissionFragment;

import io.dcloud.common.core.ui.keyboard.DCEditText;

import java.io.FileDescriptor;
import java.io.IOException;

public final /* synthetic */ class H264Decoder$$ExternalSyntheticApiModelOutline0 {
    /**
     * Any IOException from reading the descriptor's EXIF data is thrown on to the caller.
     */
    public static /* synthetic */ ExifInterface createExifInterface(FileDescriptor fileDescriptor) throws IOException {
        return new ExifInterface(fileDescriptor);
    }

    public static /* synthetic */ void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    public static /* synthetic */ void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static /* synthetic */ void requestPermissions(PermissionFragment permissionFragment, String[] permissions, int requestCode) {
        permissionFragment.requestPermissions(permissions, requestCode);
    }

    public static /* synthetic */ void setCustomInsertionActionModeCallback(DCEditText editText, ActionMode.Callback callback) {
        editText.setCustomInsertionActionModeCallback(callback);
    }

    public static /* synthetic */ void setOutColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }
}
