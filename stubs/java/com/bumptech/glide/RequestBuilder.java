// Replacement for Glide's RequestBuilder: decodes the model off the main thread, transforms it, and sets it (or the error image) on the view.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class RequestBuilder {

    private final Glide glide;
    private final String model;
    private int errorId;
    private CircleCrop transformation;

    RequestBuilder(Glide glide, String model) {
        this.glide = glide;
        this.model = model;
    }

    public RequestBuilder apply(RequestOptions options) {
        if (options.getTransformation() != null) {
            transformation = options.getTransformation();
        }
        return this;
    }

    public RequestBuilder error(int resourceId) {
        errorId = resourceId;
        return this;
    }

    public void into(final ImageView view) {
        glide.targets.put(view, this);
        view.setImageDrawable(null);
        Glide.EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = decode();
                if (bitmap != null && transformation != null) {
                    bitmap = transformation.transform(bitmap);
                }
            } catch (IOException | RuntimeException e) {
                Log.w("Glide", "Load failed for " + model, e);
            }
            final Bitmap result = bitmap;
            glide.mainHandler.post(() -> {
                // A load superseded by a newer into call still runs to the end and only its result
                // is dropped here, whereas Glide cancels it.
                if (glide.targets.get(view) != this) {
                    return;
                }
                glide.targets.remove(view);
                if (result != null) {
                    view.setImageBitmap(result);
                } else if (errorId != 0) {
                    view.setImageResource(errorId);
                }
            });
        });
    }

    private Bitmap decode() throws IOException {
        if (TextUtils.isEmpty(model)) {
            return null;
        }
        byte[] data;
        if (model.startsWith("http://") || model.startsWith("https://")) {
            data = glide.fetch(model);
        } else {
            String path = model.startsWith("file://") ? Uri.parse(model).getPath() : model;
            data = Files.readAllBytes(new File(path).toPath());
        }
        // Decodes at full size; Glide would downsample to the target view's dimensions, so large
        // images take more memory here.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
