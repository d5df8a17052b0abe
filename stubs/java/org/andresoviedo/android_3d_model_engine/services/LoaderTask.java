// Stand-in for org.andresoviedo's android-3D-model-engine (services.LoaderTask), written from its callers.
package org.andresoviedo.android_3d_model_engine.services;

import android.app.Activity;
import android.net.Uri;

import java.util.List;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;

/**
 * Loads a model in the background: {@link #execute} starts a thread that calls back onStart, then builds
 * the model and calls back onLoadComplete with it (or onLoadError), all on that thread.
 */
public abstract class LoaderTask {

    public interface Callback {
        void onStart();

        void onLoadError(Exception ex);

        void onLoadComplete(List<Object3DData> list);
    }

    protected final Uri uri;
    protected final Callback callback;

    public LoaderTask(Activity parent, Uri uri, Callback callback) {
        this.uri = uri;
        this.callback = callback;
    }

    public void execute() {
        new Thread(() -> {
            callback.onStart();
            List<Object3DData> data;
            try {
                data = build();
            } catch (Exception ex) {
                callback.onLoadError(ex);
                return;
            }
            callback.onLoadComplete(data);
        }, "LoaderTask " + uri).start();
    }

    protected abstract List<Object3DData> build() throws Exception;
}
