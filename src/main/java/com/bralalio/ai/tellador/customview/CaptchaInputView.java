/*
 * Draws a six-digit code entry field as six outlined boxes, with one digit centred in each filled
 * box and a highlight colour on every box that holds a digit. The constructor sets up the paints
 * and the input rules: digits only, at most six characters, and no long-press menu.
 * onSelectionChanged keeps the caret at the end of the text, so editing works only like a stack.
 * onDraw takes the place of EditText's own text drawing and lays the boxes out across the view's
 * current width and height.
 */
package com.bralalio.ai.tellador.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.bralalio.ai.tellador.util.PhoneStatusUtils;

/**
 * 6 位验证码输入框：一个数字一个方框，已填的框边线为橙色
 */
public class CaptchaInputView extends EditText {
    /**
     * Used both as the length filter's limit and as the box count, so the text never holds more
     * characters than there are boxes.
     */
    private static final int CODE_LENGTH = 6;
    private Paint paintBox = new Paint(Paint.ANTI_ALIAS_FLAG);//方框画笔
    private Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);//数字画笔
    private int colorBox = Color.parseColor("#cccccc");
    private int colorBoxFilled = Color.parseColor("#ff6700");
    /**
     * Set from the scale in the constructor, for example 8 × 2 = 16 px when the scale is 2.
     */
    private float boxGap;//方框间距，单位px

    public CaptchaInputView(Context context) {
        this(context, null);
    }

    public CaptchaInputView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public CaptchaInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every size below is multiplied by this scale: the gap (8), the box stroke (1) and the
        // digit text size (22).
        float scale = PhoneStatusUtils.dip2pxScale(context);
        boxGap = 8 * scale;
        paintBox.setStyle(Paint.Style.STROKE);
        paintBox.setStrokeWidth(scale);
        paintText.setColor(Color.parseColor("#333333"));
        paintText.setTextSize(22 * scale);
        paintText.setTextAlign(Paint.Align.CENTER);
        // With no background there is no EditText underline or padding drawable, so only the boxes
        // drawn in onDraw show.
        setBackground(null);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        // Stops the long-press selection and paste menu, which could otherwise move or select text
        // in the middle of the code.
        setLongClickable(false);
    }

    /**
     * The caret always stays after the last digit, so digits are only added or removed at the end.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // setSelection calls back into this method, but then both ends equal end, so the check
        // below stops any loop.
        int end = getText() == null ? 0 : getText().length();
        if (selStart != end || selEnd != end) {
            setSelection(end);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The boxes replace EditText's own text drawing.
        String code = getText().toString();
        float stroke = paintBox.getStrokeWidth();
        // Worked example: width 600, gap 16, stroke 2 gives (600 − 5 × 16 − 2) / 6 ≈ 86.3 px per
        // box, and the six boxes plus five gaps fill the width exactly.
        float boxWidth = (getWidth() - boxGap * (CODE_LENGTH - 1) - stroke) / CODE_LENGTH;
        // The half-stroke inset at the top, bottom and left keeps the outline from being clipped
        // at the view's edges.
        float top = stroke / 2;
        float bottom = getHeight() - stroke / 2;
        Paint.FontMetrics fm = paintText.getFontMetrics();
        // Ascent is negative, so this puts the middle of the glyphs at half the view's height.
        float baseline = (getHeight() - fm.ascent - fm.descent) / 2;
        for (int i = 0; i < CODE_LENGTH; i++) {
            float left = stroke / 2 + i * (boxWidth + boxGap);
            // Box i counts as filled when the code has at least i + 1 digits; with "123", boxes 0
            // to 2 get the highlight and boxes 3 to 5 stay grey.
            paintBox.setColor(i < code.length() ? colorBoxFilled : colorBox);
            canvas.drawRect(left, top, left + boxWidth, bottom, paintBox);
            if (i < code.length()) {
                canvas.drawText(code.substring(i, i + 1), left + boxWidth / 2, baseline, paintText);
            }
        }
    }
}
