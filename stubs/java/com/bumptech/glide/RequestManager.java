// Replacement for Glide's RequestManager: starts a request for a model.
package com.bumptech.glide;

public class RequestManager {

    private final Glide glide;

    RequestManager(Glide glide) {
        this.glide = glide;
    }

    public RequestBuilder load(String model) {
        return new RequestBuilder(glide, model);
    }
}
