// Stand-in for org.andresoviedo's android-3D-model-engine (services.stl.STLLoaderTask), written from its callers.
package org.andresoviedo.android_3d_model_engine.services.stl;

import android.app.Activity;
import android.net.Uri;

import java.util.List;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.LoaderTask;

public class STLLoaderTask extends LoaderTask {

    public STLLoaderTask(Activity parent, Uri uri, Callback callback) {
        super(parent, uri, callback);
    }

    /**
     * Throws always, so loads reach onLoadError; the real task parses STL.
     */
    @Override
    protected List<Object3DData> build() {
        throw new UnsupportedOperationException("STL models are not supported by this engine stand-in: " + uri);
    }
}
