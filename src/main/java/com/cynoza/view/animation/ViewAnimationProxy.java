/*
 * Sets alpha, rotation on three axes, scale and translation on a view by installing a zero-length,
 * fill-after Animation whose applyTransformation reapplies the stored values on each draw. of
 * keeps one proxy per view in a weak map. Each geometry setter records the view's transformed
 * bounds, stores the value, then redraws the union of old and new bounds in the parent. Bounds and
 * drawing share applyTransformMatrix, so the redrawn area matches what is drawn.
 */
package com.cynoza.view.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Applies alpha, rotation, scale and translation to a view through a
 * zero-length animation that fills after, keeping one proxy per view.
 */
public final class ViewAnimationProxy extends Animation {

    public static final boolean isLegacyPlatform =
            Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;
    /**
     * Weak keys let a view's entry be collected; the proxy reaches its view only through viewRef,
     * so the value does not pin the key.
     */
    private static final WeakHashMap proxies = new WeakHashMap();

    final private Camera camera = new Camera();
    final private WeakReference viewRef;

    private float alpha = 1f;
    private float rotationZ;
    private float rotationX;
    private float rotationY;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float translationX;
    private float translationY;
    /**
     * Used as the centre only while pivotSet is true; otherwise the view's centre is used.
     */
    private float pivotX;
    private float pivotY;
    private boolean pivotSet;
    /**
     * Scratch rectangles: previousBounds holds the area before a change, currentBounds the area
     * after.
     */
    final private RectF previousBounds = new RectF();
    final private RectF currentBounds = new RectF();
    final private Matrix matrix = new Matrix();

    /**
     * Reuses the cached proxy only while it is still the view's animation; if that animation was
     * cleared or replaced, a new proxy with default values is installed and cached.
     */
    public static ViewAnimationProxy of(View view) {
        ViewAnimationProxy proxy = (ViewAnimationProxy) proxies.get(view);
        if (proxy == null || proxy != view.getAnimation()) {
            proxy = new ViewAnimationProxy(view);
            proxies.put(view, proxy);
        }
        return proxy;
    }

    private ViewAnimationProxy(View view) {
        // Zero duration plus fill-after keeps the transformation applied after the animation ends.
        setDuration(0);
        setFillAfter(true);
        view.setAnimation(this);
        viewRef = new WeakReference(view);
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * Alpha leaves the drawn area unchanged, so only the view is invalidated; an equal value does
     * nothing.
     */
    public void setAlpha(float alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            final View view = (View) viewRef.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }

    public float getRotationZ() {
        return rotationZ;
    }

    public void setRotationZ(float rotationZ) {
        if (this.rotationZ != rotationZ) {
            // Bounds are captured before the field changes, otherwise the area covered under the
            // old rotation would not be redrawn.
            updatePreviousBounds();
            this.rotationZ = rotationZ;
            invalidateBounds();
        }
    }

    public float getRotationX() {
        return rotationX;
    }

    public void setRotationX(float rotationX) {
        if (this.rotationX != rotationX) {
            updatePreviousBounds();
            this.rotationX = rotationX;
            invalidateBounds();
        }
    }

    public float getRotationY() {
        return rotationY;
    }

    public void setRotationY(float rotationY) {
        if (this.rotationY != rotationY) {
            updatePreviousBounds();
            this.rotationY = rotationY;
            invalidateBounds();
        }
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        if (this.scaleX != scaleX) {
            updatePreviousBounds();
            this.scaleX = scaleX;
            invalidateBounds();
        }
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        if (this.scaleY != scaleY) {
            updatePreviousBounds();
            this.scaleY = scaleY;
            invalidateBounds();
        }
    }

    public float getTranslationX() {
        return translationX;
    }

    public void setTranslationX(float translationX) {
        if (this.translationX != translationX) {
            updatePreviousBounds();
            this.translationX = translationX;
            invalidateBounds();
        }
    }

    public float getTranslationY() {
        return translationY;
    }

    public void setTranslationY(float translationY) {
        if (this.translationY != translationY) {
            updatePreviousBounds();
            this.translationY = translationY;
            invalidateBounds();
        }
    }

    public float getX() {
        final View view = (View) viewRef.get();
        // Layout left plus translation: left 100 and translationX 20 give 120; 0 once the view is
        // collected.
        return view == null ? 0 : view.getLeft() + translationX;
    }

    public void setX(float x) {
        final View view = (View) viewRef.get();
        if (view != null) {
            // With left 100, setX(150) sets translationX to 50.
            setTranslationX(x - view.getLeft());
        }
    }

    public float getY() {
        final View view = (View) viewRef.get();
        return view == null ? 0 : view.getTop() + translationY;
    }

    public void setY(float y) {
        final View view = (View) viewRef.get();
        if (view != null) {
            setTranslationY(y - view.getTop());
        }
    }

    private void updatePreviousBounds() {
        final View view = (View) viewRef.get();
        if (view != null) {
            computeBounds(previousBounds, view);
        }
    }

    private void invalidateBounds() {
        final View view = (View) viewRef.get();
        // Skipped while detached; floor and ceil round outward so partly covered pixels are
        // redrawn too.
        if (view != null && view.getParent() != null) {
            final RectF bounds = currentBounds;
            computeBounds(bounds, view);
            bounds.union(previousBounds);
            ((View) view.getParent()).invalidate(
                    (int) Math.floor(bounds.left),
                    (int) Math.floor(bounds.top),
                    (int) Math.ceil(bounds.right),
                    (int) Math.ceil(bounds.bottom)
            );
        }
    }

    private void computeBounds(final RectF bounds, final View view) {
        // Maps the view's local rectangle through the transform, then shifts it by left/top into
        // parent coordinates.
        bounds.set(0f, 0f, view.getWidth(), view.getHeight());
        final Matrix matrix = this.matrix;
        matrix.reset();
        applyTransformMatrix(matrix, view);
        matrix.mapRect(bounds);
        bounds.offset(view.getLeft(), view.getTop());
        // The swaps keep left <= right and top <= bottom before the union.
        if (bounds.right < bounds.left) {
            final float f = bounds.right;
            bounds.right = bounds.left;
            bounds.left = f;
        }
        if (bounds.bottom < bounds.top) {
            final float f = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = f;
        }
    }

    /**
     * Order is rotation about the pivot, then scale, then translation. The matrix must start as
     * identity, since without rotation nothing overwrites it; computeBounds resets it first.
     */
    private void applyTransformMatrix(final Matrix matrix, final View view) {
        final float width = view.getWidth();
        final float height = view.getHeight();
        final float centerX = pivotSet ? pivotX : width / 2f;
        final float centerY = pivotSet ? pivotY : height / 2f;
        final float rotationX = this.rotationX;
        final float rotationY = this.rotationY;
        final float rotationZ = this.rotationZ;
        if (rotationX != 0 || rotationY != 0 || rotationZ != 0) {
            final Camera camera = this.camera;
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ);
            camera.getMatrix(matrix);
            camera.restore();
            // Pre- and post-translating by the pivot moves the rotation centre from the origin to
            // the pivot.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
        final float scaleX = this.scaleX;
        final float scaleY = this.scaleY;
        if (scaleX != 1.0f || scaleY != 1.0f) {
            matrix.postScale(scaleX, scaleY);
            // Keeps the pivot fixed: width 100, pivot 50, scaleX 2 gives -(50/100)*(200-100) =
            // -50, moving 0..200 to -50..150, still centred at 50.
            matrix.postTranslate(
                    -(centerX / width) * ((scaleX * width) - width),
                    -(centerY / height) * ((scaleY * height) - height)
            );
        }
        // Applied last, so translation is neither scaled nor rotated.
        matrix.postTranslate(this.translationX, this.translationY);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        final View view = (View) viewRef.get();
        if (view != null) {
            transformation.setAlpha(alpha);
            applyTransformMatrix(transformation.getMatrix(), view);
        }
    }
}
