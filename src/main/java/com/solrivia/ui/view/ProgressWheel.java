/*
 * Custom view that draws a circular progress indicator: a full rim, a bar arc, a filled centre
 * circle and centred lines of text. Sizes and colours come from styled XML attributes in the
 * constructor, but the paints and arc bounds are only configured in onAttachedToWindow. A Handler
 * drives animation: each message redraws the view, and while spinning it advances the angle and
 * reposts itself. startSpinning, stopSpinning and setProgress work by posting or removing those
 * messages.
 */
package com.solrivia.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import org.apache.android.xmpp.R;

public class ProgressWheel extends View {
    // Sizes (with defaults)
    private int radius = 80;
    private int sweepAngle = 60;
    private int barWidth = 20;
    private int rimWidth = 20;
    private int textSize = 20;

    // Padding
    private int paddingTop = 0;
    private int paddingBottom = 0;
    private int paddingLeft = 0;
    private int paddingRight = 0;

    // Colors (with defaults)
    private int barColor = 0xAA000000;
    private int centerColor = 0x00000000;
    private int rimColor = 0xAADDDDDD;
    private int textColor = 0xFF000000;

    // Paints
    private final Paint barPaint = new Paint();
    private final Paint centerPaint = new Paint();
    private final Paint rimPaint = new Paint();
    private final Paint textPaint = new Paint();

    // Rectangles
    private RectF circleBounds = new RectF();

    // Animation
    // The degrees that the arc advances by on each step
    private int spinIncrement = 2;
    // The number of milliseconds to wait inbetween each draw
    private int spinDelay = 0;
    // The handler used to time animations
    private final Handler handler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            ProgressWheel.this.invalidate();
            if (ProgressWheel.this.spinning) {
                // With an increment of 2, the angle goes from 358 to 360, which is kept, then to
                // 362, which exceeds 360 and wraps to 0.
                ProgressWheel.this.currentAngle += spinIncrement;
                if (ProgressWheel.this.currentAngle > 360)
                    ProgressWheel.this.currentAngle = 0;
                // Reposting only while spinning is what keeps the loop going; a message handled
                // after setProgress just redraws once.
                ProgressWheel.this.handler.sendEmptyMessageDelayed(0, spinDelay);
            }
        }
    };

    // Other
    private int currentAngle = 0;
    /**
     * Public, and also written by the animation methods; both the handler and onDraw branch on it.
     */
    public boolean spinning = false;
    private String[] textLines = new String[0];

    public ProgressWheel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Load the styled attributes and set their properties
        final TypedArray attributes = context.obtainStyledAttributes(attrs,
            R.styleable.ProgressWheel);

        // Attributes are read by index into the ProgressWheel styleable, and dimension reads are
        // truncated to int.
        barWidth = (int)attributes.getDimension(2, barWidth);
        rimWidth = (int)attributes.getDimension(9, rimWidth);
        spinIncrement = (int)attributes.getDimension(10, spinIncrement);

        spinDelay = attributes.getInteger(6, spinDelay);
        // A negative delay is clamped to 0, which reposts each step without waiting.
        if (spinDelay < 0) {
            spinDelay = 0;
        }
        barColor = attributes.getColor(0, barColor);
        sweepAngle = (int)attributes.getDimension(1, sweepAngle);

        textSize = (int)attributes.getDimension(12, textSize);
        textColor = attributes.getColor(11, textColor);

        if (attributes.hasValue(13)) {
            setText(attributes.getString(13));
        }

        rimColor = attributes.getColor(8, rimColor);
        centerColor = attributes.getColor(3, centerColor);

        // Recycle
        attributes.recycle();
    }

    //----------------------------------
    //Setting up stuff
    //----------------------------------

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Set up the paints for the progress bar
        circleBounds = new RectF(paddingLeft + barWidth,
            paddingTop + barWidth,
            getLayoutParams().width - paddingRight - barWidth,
            getLayoutParams().height - paddingBottom - barWidth);

        // With layout width and height of 200, no padding and barWidth 20, the bounds run from
        // 20,20 to 180,180, and the radius is (200 - 20) / 2 - 20 + 1 = 71.
        radius = (getLayoutParams().width - paddingRight - barWidth) / 2 - barWidth + 1;

        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        rimPaint.setColor(rimColor);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);

        centerPaint.setColor(centerColor);
        centerPaint.setAntiAlias(true);
        centerPaint.setStyle(Paint.Style.FILL);

        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        // Let's get started.
        invalidate();
    }

    //----------------------------------
    //Drawing
    //----------------------------------

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Draw the rim
        canvas.drawArc(circleBounds, 360, 360, false, rimPaint);

        if (spinning) {
            // Draw the broken circle
            canvas.drawArc(circleBounds, currentAngle - 90, sweepAngle, false, barPaint);
        } else {
            // When not spinning, currentAngle is the sweep measured from the top, so
            // setProgress(180) fills half the circle clockwise.
            canvas.drawArc(circleBounds, -90, currentAngle, false, barPaint);
        }

        // Draw the inner circle
        canvas.drawCircle(circleBounds.width() / 2 + rimWidth + paddingLeft, circleBounds.height() / 2 + rimWidth + paddingTop,
            radius, centerPaint);

        // Draw the text (attempts to center it horizontally and vertically)
        int i = 0;
        for (final String text: textLines) {
            // Despite its name, this holds half of the line's measured width, which is used to
            // centre the line horizontally.
            final float textHeight = textPaint.measureText(text) / 2;
            // For three lines at textSize 20, the baselines sit at centre -20, centre and centre
            // +20; textSize / 2 is integer division.
            canvas.drawText(text, getWidth() / 2 - textHeight,
                getHeight() / 2 + textSize * i - (textLines.length-1) * (textSize/2), textPaint);
            i++;
        }
    }

    //----------------------------------
    //Animation
    //----------------------------------

    /**
     * Stop spinning.
     */
    public final void stopSpinning() {
        spinning = false;
        currentAngle = 0;
        handler.removeMessages(0);
    }

    /**
     * Start spinning.
     */
    public final void startSpinning() {
        spinning = true;
        handler.sendEmptyMessage(0);
    }

    /**
     * Set the progress to a specific value
     */
    public void setProgress(final int i) {
        spinning = false;
        currentAngle = i;
        // The single message triggers a redraw, and because spinning is false the handler does not
        // repost.
        handler.sendEmptyMessage(0);
    }

    //----------------------------------
    //Getters + setters
    //----------------------------------

    /**
     * Set the text in the progress bar
     * Doesn't invalidate the view
     *
     * @param text the text to show ('\n' constitutes a new line)
     */
    public final void setText(final String text) {
        textLines = text.split("\n");
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * Changes line spacing in onDraw at once, but the paint's text size only at the next
     * onAttachedToWindow.
     */
    public void setTextSize(final int textSize) {
        this.textSize = textSize;
    }

    /**
     * The padding getters return these local fields, which default to 0, rather than the View's
     * own padding; the setters only feed the bounds computed in onAttachedToWindow.
     */
    @Override
    public int getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(final int paddingTop) {
        this.paddingTop = paddingTop;
    }

    @Override
    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(final int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(final int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(final int paddingRight) {
        this.paddingRight = paddingRight;
    }

    /**
     * Unlike the other setters, this updates the paint directly, so the next draw uses the new
     * colour.
     */
    public void setBarColorWhileRunning(final int color) {
        barColor = color;
        barPaint.setColor(barColor);
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Only stored here; textPaint picks it up at the next onAttachedToWindow.
     */
    public void setTextColor(final int textColor) {
        this.textColor = textColor;
    }
}
