// Stand-in for org.andresoviedo's android-3D-model-engine (services.collada.ColladaLoaderTask), written from its callers.
package org.andresoviedo.android_3d_model_engine.services.collada;

import android.app.Activity;
import android.net.Uri;

import java.util.List;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.LoaderTask;

public class ColladaLoaderTask extends LoaderTask {

    public ColladaLoaderTask(Activity parent, Uri uri, Callback callback) {
        super(parent, uri, callback);
    }

    /**
     * Throws always, so loads reach onLoadError; the real task parses Collada.
     */
    @Override
    protected List<Object3DData> build() {
        throw new UnsupportedOperationException("Collada models are not supported by this engine stand-in: " + uri);
    }
}
