// Replacement for Glide's RequestOptions: carries the bitmap transformation of a request.
package com.bumptech.glide.request;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

public class RequestOptions {

    private final CircleCrop transformation;

    private RequestOptions(CircleCrop transformation) {
        this.transformation = transformation;
    }

    public static RequestOptions bitmapTransform(CircleCrop transformation) {
        return new RequestOptions(transformation);
    }

    public CircleCrop getTransformation() {
        return transformation;
    }
}
