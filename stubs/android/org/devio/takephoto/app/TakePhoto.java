// Stand-in for TakePhoto's org.devio.takephoto.app.TakePhoto: pick a picture from the system gallery or
// take one with the camera; the result comes back through TakeResultListener.
package org.devio.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.devio.takephoto.model.TResult;

public interface TakePhoto {

    /** Opens the system picture picker; the chosen picture is copied into the app's cache folder. */
    void onPickFromGallery();

    /** Opens the camera, which writes the picture to outPutUri (a file:// Uri of a writable file). */
    void onPickFromCapture(Uri outPutUri);

    void onCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    interface TakeResultListener {

        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
