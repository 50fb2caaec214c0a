// Stand-in for the rarepebble colour picker library (com.rarepebble.colorpicker), which no registry serves.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks an opaque colour: a saturation/value square for the current hue, a hue bar beside it, and
 * below them the original colour (left) next to the current one (right). Tapping the original
 * swatch brings the original colour back.
 */
public class ColorPickerView extends View {

    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mHsv = {0f, 0f, 1f};
    private final RectF mSquare = new RectF();
    private final RectF mHueBar = new RectF();
    private final RectF mOriginalSwatch = new RectF();
    private final RectF mCurrentSwatch = new RectF();
    private int mOriginalColor = Color.WHITE;
    private boolean mDraggingHue;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mMarkerPaint.setColor(Color.WHITE);
        mMarkerPaint.setShadowLayer(2f, 0f, 0f, Color.BLACK);
    }

    public void setOriginalColor(int color) {
        // The alpha byte is forced to 0xFF here, so 0x80112233 becomes 0xFF112233. The library's
        // picker keeps alpha, and by default shows it on its own slider.
        mOriginalColor = color | 0xFF000000;
        invalidate();
    }

    public void setCurrentColor(int color) {
        Color.colorToHSV(color, mHsv);
        invalidate();
    }

    /** The current colour, opaque. */
    public int getColor() {
        // HSVToColor always gives alpha 255, and setCurrentColor keeps only hue, saturation and
        // value, so this stub always returns an opaque colour. The library's getColor returns the
        // alpha the user picked.
        return Color.HSVToColor(mHsv);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final float gap = 8 * getResources().getDisplayMetrics().density;
        final float left = getPaddingLeft();
        final float top = getPaddingTop();
        final float right = w - getPaddingRight();
        final float bottom = h - getPaddingBottom();
        final float swatchHeight = Math.max(gap * 4, (bottom - top) * 0.15f);
        final float hueWidth = Math.max(gap * 3, (right - left) * 0.1f);
        mSquare.set(left, top, right - hueWidth - gap, bottom - swatchHeight - gap);
        mHueBar.set(right - hueWidth, top, right, mSquare.bottom);
        final float middle = (left + right) / 2f;
        mOriginalSwatch.set(left, bottom - swatchHeight, middle, bottom);
        mCurrentSwatch.set(middle, bottom - swatchHeight, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSquare.width() <= 0 || mSquare.height() <= 0) {
            return;
        }
        // Saturation grows to the right, value to the top.
        final int pureHue = Color.HSVToColor(new float[]{mHsv[0], 1f, 1f});
        final Shader saturation = new LinearGradient(mSquare.left, 0, mSquare.right, 0, Color.WHITE, pureHue, Shader.TileMode.CLAMP);
        final Shader value = new LinearGradient(0, mSquare.top, 0, mSquare.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        mPaint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(mSquare, mPaint);

        mPaint.setShader(new LinearGradient(0, mHueBar.top, 0, mHueBar.bottom, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(mHueBar, mPaint);
        mPaint.setShader(null);

        mPaint.setColor(mOriginalColor);
        canvas.drawRect(mOriginalSwatch, mPaint);
        mPaint.setColor(getColor());
        canvas.drawRect(mCurrentSwatch, mPaint);

        final float markerX = mSquare.left + mHsv[1] * mSquare.width();
        final float markerY = mSquare.top + (1f - mHsv[2]) * mSquare.height();
        canvas.drawCircle(markerX, markerY, mHueBar.width() / 4f, mMarkerPaint);
        final float hueY = mHueBar.top + (mHsv[0] / 360f) * mHueBar.height();
        canvas.drawLine(mHueBar.left, hueY, mHueBar.right, hueY, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mOriginalSwatch.contains(x, y)) {
                    setCurrentColor(mOriginalColor);
                    return true;
                }
                mDraggingHue = x >= mHueBar.left;
                if (!mDraggingHue && !mSquare.contains(x, y)) {
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through: the touch point picks too
            case MotionEvent.ACTION_MOVE:
                if (mDraggingHue) {
                    mHsv[0] = 360f * clamp((y - mHueBar.top) / mHueBar.height());
                    if (mHsv[0] >= 360f) {
                        mHsv[0] = 359.9f;
                    }
                } else {
                    mHsv[1] = clamp((x - mSquare.left) / mSquare.width());
                    mHsv[2] = 1f - clamp((y - mSquare.top) / mSquare.height());
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private static float clamp(float f) {
        return Math.max(0f, Math.min(1f, f));
    }
}
