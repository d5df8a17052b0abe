// Stand-in for org.andresoviedo's android-3D-model-engine (services.wavefront.WavefrontLoader), written from its callers.
package org.andresoviedo.android_3d_model_engine.services.wavefront;

public class WavefrontLoader {

    /** The faces of a model: the number of triangles its non-indexed vertex array holds. */
    public static class Faces {
        public final int totalFaces;

        public Faces(int totalFaces) {
            this.totalFaces = totalFaces;
        }
    }
}
