// Stand-in for the parallax-layer-layout library's ParallaxLayerLayout (no registry serves it), written from its
// callers: a FrameLayout whose child layers are shifted by a TranslationUpdater (tilt of the device); the child added
// first is the deepest layer and moves least. Children get ParallaxLayerLayout.LayoutParams (margins, width, height).
package com.schibsted.spain.parallaxlayerlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ParallaxLayerLayout extends FrameLayout {

    public interface TranslationUpdater {
        void subscribe(ParallaxLayerLayout parent);

        void unSubscribe();
    }

    // how far (in dp) each layer moves further than the one behind it at full tilt
    public static final float OFFSET_INCREMENT_DP = 10f;

    public TranslationUpdater mTranslationUpdater = null;
    public float mOffsetIncrementPx;

    public ParallaxLayerLayout(Context context) {
        this(context, null);
    }

    public ParallaxLayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOffsetIncrementPx = OFFSET_INCREMENT_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setTranslationUpdater(TranslationUpdater translationUpdater) {
        if (mTranslationUpdater != null)
            mTranslationUpdater.unSubscribe();
        mTranslationUpdater = translationUpdater;
        if (mTranslationUpdater != null)
            mTranslationUpdater.subscribe(this);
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

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams)
            return new LayoutParams((MarginLayoutParams) p);
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }
}
