/*
 * Draws a horizontally scrolling audio level strip in which each entry of frequencyList becomes
 * one rounded vertical bar per second, spaced lineWidth pixels apart and starting at
 * currentLinePosition, the x of time zero. A fixed pointer line at startLinePosition marks the
 * current time, and bars at or left of it use the played colour. Recording feeds values through
 * addFrequency, which scrolls the newest bar to the pointer; playback drives setProgress; dragging
 * shifts the strip and reports the chosen time to WaveChangeListener. Time and position convert as
 * seconds = (startLinePosition - currentLinePosition) / lineWidth, and checkEdge keeps this
 * between zero and the strip length.
 */
package com.bralalio.ai.tellador.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.util.PhoneUtils;

import java.util.ArrayList;

/**
 * 声音频率波形
 */
public class PlayWaveLineView extends View {
    private RectF rectTickLine = new RectF();//刻度线矩形
    private RectF rectFrequencyLine = new RectF();//频率线矩形
    private Paint paintStartLine = new Paint();//指针线画笔
    private Paint paintTickLine = new Paint();//刻度线画笔
    private Paint paintTickText = new Paint();//刻度文字画笔
    private Paint paintPlaying = new Paint();//已播放
    private Paint paintUnPlay = new Paint();//未播放
    private WaveChangeListener waveChangeListener;
    /**
     * onWaveProgressDown fires on every touch down, while onWaveProgressChanged fires only on
     * release after a drag, with progress and maximum both in milliseconds.
     */
    public interface WaveChangeListener {
        void onWaveProgressChanged(final PlayWaveLineView view, long progress, long maxVoiceTime);
        void onWaveProgressDown();
    }
    public void setWaveChangeListener(WaveChangeListener waveChangeListener) {
        this.waveChangeListener = waveChangeListener;
    }

    private int defaultColorStartLine = Color.parseColor("#ff6700");
    private int defaultColorTickLine = Color.parseColor("#999999");
    private int defaultColorTickText = Color.parseColor("#999999");
    private int defaultColorPlaying = Color.parseColor("#ff6700");
    private int defaultColorUnPlay = Color.parseColor("#cccccc");
    private float tickLineSize = 1;//刻度线粗细值，单位px
    private float tickTextSize = 16;//刻度文字大小
    private float tickHeightNormal = 0.3f;//普通刻度线高度比例
    private float tickHeightTime = 0.6f;//时间刻度线高度比例
    private float lineWidth = 2.5f;//刻度、频率占用的宽度，单位px
    private int paddingTimes = 1;//时间间隔，多久取一个数据，单位：秒（s）
    private float startLineSize = 2;//开始线粗细值，单位px;
    /**
     * -1 means unset: onDraw replaces it with half the view width on the first draw, so passing
     * exactly -1 is also treated as unset.
     */
    private float startLinePosition = -1;//开始线位置
    /**
     * After checkEdge this never exceeds startLinePosition, so time zero is never to the right of
     * the pointer.
     */
    private float currentLinePosition = -1;//当前指向位置
    /**
     * Holds whole seconds before the first list entry; a second s reads list index s -
     * lineStartPosition.
     */
    private long lineStartPosition = 0;//最初的位置
    //指针线配置
    private boolean isShowStartEdge = true;//是否显示开始线
    private boolean isShowTopEdge = false;//是否显示最上面线
    private boolean isShowTopTickLine = true;//是否显示上面刻度线
    private boolean isShowTopTickText = true;//是否显示上面刻度线文字
    private boolean isShowBottomEdge = false;//是否显示最下面线
    private boolean isShowBottomTickLine = false;//是否显示底部刻度线
    private boolean isShowBottomTickText = false;//是否显示底部刻度文字
    private boolean isShowMiddleLine = true;//是否显示中间线

    private boolean isEnableTouchSlide = true;//允许手动滑动改变时间
    private boolean isTouching = false;//是否正在触摸滑动
    //频率列表
    private ArrayList<Float> frequencyList = new ArrayList<>();

    /**
     * Returns the live list, so adding through it skips the repositioning and redraw that
     * addFrequency performs.
     */
    public ArrayList<Float> getFrequencyList() {
        return frequencyList;
    }

    public PlayWaveLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayWaveLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.PlayWaveLineView);
        mTypedArray.recycle();
        //定义默认值
        paintStartLine.setColor(defaultColorStartLine);
        paintTickLine.setColor(defaultColorTickLine);
        paintTickText.setColor(defaultColorTickText);
        paintPlaying.setColor(defaultColorPlaying);
        paintUnPlay.setColor(defaultColorUnPlay);


        paintStartLine.setAntiAlias(true);
        paintTickLine.setAntiAlias(true);
        paintTickText.setAntiAlias(true);
        paintPlaying.setAntiAlias(true);
        paintUnPlay.setAntiAlias(true);

        paintStartLine.setStyle(Paint.Style.FILL);
        paintTickLine.setStyle(Paint.Style.FILL);
        paintTickText.setStyle(Paint.Style.FILL);
        paintPlaying.setStyle(Paint.Style.FILL);
        paintUnPlay.setStyle(Paint.Style.FILL);

        // Must run before the stroke widths and text size below are set, because they read the
        // converted values.
        setDpToPxValue(context);

        paintStartLine.setStrokeWidth(startLineSize);
        paintTickLine.setStrokeWidth(tickLineSize);
        paintTickText.setTextSize(tickTextSize);
        paintPlaying.setTextSize(lineWidth);
        paintUnPlay.setTextSize(lineWidth);
    }

    /**
     * Converts each value once as value * scale + 0.5; with scale 3, lineWidth 2.5 becomes 8.0,
     * tickTextSize 16 becomes 48.5 and tickHeightTime 0.6 becomes 2.3. A second call would scale
     * them again.
     */
    private void setDpToPxValue(Context context) {
        float scale = PhoneUtils.dip2pxScale(context);
        tickLineSize = tickLineSize * scale + 0.5f;//刻度线粗细值，单位px
        tickTextSize = tickTextSize * scale + 0.5f;//刻度文字大小
        lineWidth = lineWidth * scale + 0.5f;//刻度、频率占用的宽度，单位px
        startLineSize = startLineSize * scale + 0.5f;//开始线粗细值，单位px;
        tickHeightTime = tickHeightTime * scale + 0.5f;
        tickHeightNormal = tickHeightNormal * scale + 0.5f;
    }
    /**
     * 设置开始线位置（指针位置）
     * @param startLinePosition 为px值
     */
    public void setStartLinePosition(float startLinePosition) {
        // Re-clamps the strip against the new pointer so the shown time stays within range.
        this.startLinePosition = startLinePosition;
        checkEdge();
        postInvalidate();
    }
    /**
     * 设置起始时间
     * @param time 为时间/ms
     */
    public void setCurrentStartTime(long time) {
        // Integer division drops the sub-second part, so 2500 ms gives 2.
        lineStartPosition = time/1000;
        // Puts the end of the data at the pointer; with 10 entries, offset 2, lineWidth 8 and
        // pointer 200 this gives 104, so second 12 lands at 104 + 96 = 200.
        currentLinePosition = - ((frequencyList.size() + lineStartPosition) * lineWidth - startLinePosition);
        postInvalidate();
    }

    /**
     * Neither scrolls nor redraws; the caller has to trigger that itself.
     */
    public void addFrequencyOnly(float frequency) {
        frequencyList.add(frequency);
    }

    /**
     * 添加频率数据
     * @param frequency 频率
     */
    public void addFrequency(float frequency) {
        frequencyList.add(frequency);
        // Scrolls so the newest bar sits at the pointer, the same position setCurrentStartTime
        // computes.
        currentLinePosition = - ((frequencyList.size() + lineStartPosition) * lineWidth - startLinePosition);
        postInvalidate();
    }

    public void clearFrequency() {
        frequencyList.clear();
        postInvalidate();
    }

    /**
     * 播放时进度更新
     * @param time 播放时间/ms
     */
    public void setProgress(long time) {
        // Progress updates are ignored during a drag so playback does not pull the strip away from
        // the finger.
        if (isTouching) {
            return;
        }
        // With time 3000 ms, lineWidth 8 and pointer 200 this gives 176, leaving three 8 px slots
        // between time zero and the pointer.
        currentLinePosition = startLinePosition - time / 1000f * lineWidth;
        checkEdge();
        postInvalidate();
    }

    public boolean isEnableTouchSlide() {
        return isEnableTouchSlide;
    }

    public void setEnableTouchSlide(boolean enableTouchSlide) {
        this.isEnableTouchSlide = enableTouchSlide;
    }

    /**
     * The upper bound puts time zero at the pointer and the lower bound puts the end of the data
     * there; with an empty list and zero offset both bounds equal startLinePosition, so the strip
     * cannot move.
     */
    private void checkEdge() {
        if (currentLinePosition > startLinePosition) {
            currentLinePosition = startLinePosition;
        } else if (currentLinePosition < -((frequencyList.size() + lineStartPosition) * lineWidth - startLinePosition)) {
            currentLinePosition = -((frequencyList.size() + lineStartPosition) * lineWidth - startLinePosition);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (startLinePosition == -1) {//没有赋值时使用默认值
            startLinePosition = width/2;
            currentLinePosition = width/2;
        }

        if (isShowTopEdge) {
            canvas.drawLine(0, tickLineSize / 2, width, tickLineSize / 2, paintTickLine);
        }
        if (isShowBottomEdge) {
            canvas.drawLine(0, height- tickLineSize / 2, width, height - tickLineSize / 2, paintTickLine);
        }
        if (isShowStartEdge) {
            canvas.drawLine(startLinePosition, tickLineSize, startLinePosition, height- tickLineSize, paintStartLine);
        }
        if (isShowMiddleLine) {
            canvas.drawLine(0, height/2, width, height/2, paintUnPlay);
        }

        // Starts at the x of time zero and advances one slot per iteration, so count is the slot
        // number counted from time zero.
        float widthCenter = currentLinePosition;//居中的宽度位置
        float heightCenter = height / 2;//居中的高度位置
        int count = 0;
        do {
            // Slots left of the view are skipped, but count still advances so tick labels stay
            // aligned with time.
            if (widthCenter >= 0) {
                // A short tick every 12 seconds and a tall, labelled tick every 60 seconds; slot 0
                // is both and is labelled 00:00.
                boolean is12s = paddingTimes * count % 12 == 0;
                boolean isMinute = paddingTimes * count % 60 == 0;
                if (is12s || isMinute) {
                    if (isShowTopTickLine) {
                        rectTickLine.left = widthCenter;
                        rectTickLine.top = 0;
                        rectTickLine.right = (tickLineSize / tickHeightTime) + widthCenter;
                        rectTickLine.bottom = tickLineSize * 4 * (isMinute ? tickHeightTime : tickHeightNormal);
                        canvas.drawRoundRect(rectTickLine, rectTickLine.width() / 2, rectTickLine.width() / 2, paintTickLine);
                    }
                    String text = "";
                    float textWidth = 0;
                    if (isMinute) {
                        int mins = paddingTimes * count / 60;
                        int seconds = paddingTimes * count % 60;
                        // Pads minutes and seconds below 10 with a zero; minutes above 99 print
                        // with three digits.
                        text = "" + (mins > 9 ? mins : ("0" + mins)) + ":" + (seconds > 9 ? seconds : ("0" + seconds));
                        textWidth = paintTickText.measureText(text);
                    }
                    if (isMinute && isShowTopTickText) {
                        // The label is centred on the tick's left edge, with its baseline one text
                        // size below the tick.
                        canvas.drawText(text, rectTickLine.left - (textWidth / 2), rectTickLine.bottom + paintTickText.getTextSize(), paintTickText);
                    }


                    if (isShowBottomTickLine) {
                        rectTickLine.left = widthCenter;
                        rectTickLine.top = height- tickLineSize * 4 * (isMinute ? tickHeightTime : tickHeightNormal);
                        rectTickLine.right = (tickLineSize / tickHeightTime) + widthCenter;
                        rectTickLine.bottom = height ;
                        canvas.drawRoundRect(rectTickLine, rectTickLine.width() / 2, rectTickLine.width() / 2, paintTickLine);
                    }

                    if (isMinute && isShowBottomTickText) {
                        canvas.drawText(text, rectTickLine.left - (textWidth / 2), rectTickLine.bottom - paintTickText.getTextSize(), paintTickText);
                    }
                }
                int curTimeS = paddingTimes * count;
                // Draws bars only for seconds the list covers; slots before lineStartPosition stay
                // empty.
                if (curTimeS >= 0 && curTimeS < frequencyList.size() + lineStartPosition && curTimeS >= lineStartPosition) {
                    float lineHight = 0;
                    // Takes the largest value among the samples in this slot, boosting by 1.15
                    // after each one; with paddingTimes 1 only index count is read, so a value of
                    // 40 gives 46 px.
                    for (int i = count == 0 ? 0 : ((count - 1) * paddingTimes + 1); i <= paddingTimes * count; i++) {
                        float currentDb = frequencyList.get((int)(i - lineStartPosition));
                        lineHight = Math.max(currentDb, lineHight);
                        float rate = 1.15f;//显示效果，表示声音大时频率高点好看点
                        lineHight *= rate;
                    }
                    // Caps the bar so room remains for two text heights and two tick thicknesses.
                    if (lineHight > height - tickTextSize * 2 - tickLineSize * 2) {
                        lineHight = height - tickTextSize * 2 - tickLineSize * 2;
                    }

                    rectFrequencyLine.left = widthCenter;
                    rectFrequencyLine.top = heightCenter - lineHight / 2;
                    rectFrequencyLine.right = lineWidth / 2 + widthCenter;
                    rectFrequencyLine.bottom = heightCenter + lineHight / 2;
                    // The bar is half a slot wide, centred vertically, with corner radius half its
                    // width so it renders as a pill.
                    canvas.drawRoundRect(rectFrequencyLine, rectFrequencyLine.width() / 2, rectFrequencyLine.width() / 2, widthCenter <= startLinePosition ? paintPlaying : paintUnPlay);
                }
            }
            // The do-while runs at least once and stops after the first slot past the right edge.
            widthCenter += lineWidth * paddingTimes;
            count++;
        } while (widthCenter <= width);
    }

    /**
     * Holds the x of the previous event, so each move applies only the change since then.
     */
    float touchDownX = 0;
    int touchId = -1;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnableTouchSlide) {
            // With sliding disabled, touches go to the default View handling.
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchId = event.getPointerId(0);
                if (waveChangeListener != null) {
                    waveChangeListener.onWaveProgressDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored once the pointer recorded at touch down is no longer in the
                // event.
                int pointId = event.findPointerIndex(touchId);
                if (pointId >= 0) {
                    isTouching = true;
                    float offsetX = event.getX() - touchDownX;
                    currentLinePosition += offsetX;
                    touchDownX = event.getX();
                    checkEdge();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                long time = 0;
                // Same position-to-time conversion as getCurrentTime.
                time += ((startLinePosition - currentLinePosition) / lineWidth * 1000);
                // A tap without movement never set isTouching, so it reports no progress change.
                if (isTouching) {
                    isTouching = false;
                    if (waveChangeListener != null) {
                        waveChangeListener.onWaveProgressChanged(this, time, (frequencyList.size() + lineStartPosition) * 1000);
                    }
                }
                touchDownX = 0;
                break;
        }
        // Consumes every event while sliding is enabled, so the view keeps receiving the rest of
        // the gesture.
        return true;
    }

    /**
     * 获取最大时间  单位ms
     */
    public long getMaxTime() {
        // Counts the offset seconds plus one second per entry, in milliseconds; 10 entries with
        // offset 2 give 12000.
        return (frequencyList.size() + lineStartPosition) * 1000;
    }
    /**
     * 获取当前时间  单位ms
     */
    public long getCurrentTime() {
        long time = 0;
        // With pointer 200, time zero at 176 and lineWidth 8, this gives 24 / 8 * 1000 = 3000 ms.
        time += ((startLinePosition - currentLinePosition) / lineWidth * 1000);
        return time;
    }
}
