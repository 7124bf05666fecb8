// Stand-in for TakePhoto's org.devio.takephoto.model.TResult: the pictures one pick or capture gave.
package org.devio.takephoto.model;

import java.util.ArrayList;

public class TResult {

    private final ArrayList<TImage> images;

    public TResult(ArrayList<TImage> images) {
        this.images = images;
    }

    public static TResult of(TImage image) {
        ArrayList<TImage> images = new ArrayList<>();
        images.add(image);
        return new TResult(images);
    }

    public ArrayList<TImage> getImages() {
        return images;
    }
}
