// Stand-in for TakePhoto's org.devio.takephoto.model.TImage: one picked or captured picture, a real file.
package org.devio.takephoto.model;

import java.io.Serializable;

public class TImage implements Serializable {

    private final String originalPath;

    public TImage(String originalPath) {
        this.originalPath = originalPath;
    }

    /** Absolute path of the picture file. */
    public String getOriginalPath() {
        return originalPath;
    }
}
