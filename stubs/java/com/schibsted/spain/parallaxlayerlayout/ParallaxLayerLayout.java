// Stand-in for the parallax-layer-layout library's ParallaxLayerLayout (no registry serves it), written from its
// callers: a FrameLayout whose child layers are shifted by a TranslationUpdater (tilt of the device); the child added
// first is the deepest layer and moves least. Inflated children get ParallaxLayerLayout.LayoutParams (margins, size).
package com.schibsted.spain.parallaxlayerlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ParallaxLayerLayout extends FrameLayout {

    public interface TranslationUpdater {
        void subscribe(ParallaxLayerLayout parent);
    }

    // how far (in dp) each layer moves further than the one behind it at full tilt
    public static final float OFFSET_INCREMENT_DP = 10f;

    public float mOffsetIncrementPx;

    public ParallaxLayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOffsetIncrementPx = OFFSET_INCREMENT_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setTranslationUpdater(TranslationUpdater translationUpdater) {
        translationUpdater.subscribe(this);
    }

    /**
     * move the layers
     *
     * @param translation x and y tilt, each from -1 to 1
     */
    public void updateTranslations(float[] translation) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            float offset = mOffsetIncrementPx * (i + 1);
            child.setTranslationX(translation[0] * offset);
            child.setTranslationY(translation[1] * offset);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
    }
}
