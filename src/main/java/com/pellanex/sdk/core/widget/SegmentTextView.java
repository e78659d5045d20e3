/*
 * Shows streamed text as two parts: committed text kept in a growing builder, and a temporary tail
 * that is replaced on each update and painted in the highlight color. Every content change goes
 * through updateDisplay, which rebuilds one spannable from both parts and sets it. When
 * auto-scroll is on, updateDisplay also schedules a one-shot pre-draw scroll to the bottom. A
 * global layout listener added in the constructor shows the initial text on the first layout pass
 * and asks for a delayed scroll to the bottom whenever the view's size changes. All scroll
 * animations share one ValueAnimator, so starting a new one cancels any that is still running.
 */
package com.pellanex.sdk.core.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatTextView;

public class SegmentTextView extends AppCompatTextView {
    private static final int DEFAULT_NORMAL_COLOR = Color.parseColor("#CCCCCC");
    private static final int DEFAULT_HIGHLIGHT_COLOR = Color.parseColor("#FF4081");

    private int mNormalColor;
    private int mHighlightColor;

    /**
     * Committed text; it only grows by append and is emptied by clearAll or setContent, and it
     * never holds the temporary part.
     */
    private final SpannableStringBuilder mFinalText = new SpannableStringBuilder();
    /**
     * The temporary part is replaced as a whole, never appended to, and must stay non-null because
     * updateDisplay reads its length.
     */
    private CharSequence mTempText = "";

    /**
     * Main-thread handler used only by scrollToBottom, so a pending scroll can be removed before a
     * new one is posted.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mScrollRunnable;
    private ValueAnimator mScrollAnimator;

    private boolean mAutoScrollEnabled = true;
    /**
     * Lets the layout listener call updateDisplay only on the first layout pass.
     */
    private boolean mIsFirstCreate = true;

    /**
     * Size seen at the last layout; starting at 0 makes the first real layout count as a size
     * change and trigger a scroll.
     */
    private int mLastWidth = 0;
    private int mLastHeight = 0;

    public SegmentTextView(Context context) {
        this(context, null);
    }

    /**
     * Defers the scroll until just before the next frame, when the layout holds the text set by
     * updateDisplay.
     */
    private void addPreDrawScrollListener() {
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // 移除监听器，只在下一次绘制前执行一次
                getViewTreeObserver().removeOnPreDrawListener(this);

                scrollToBottomReal();
                // Returning true lets the current frame draw normally.
                return true;
            }
        });
    }

    /**
     * Posting puts the scroll after messages already queued, such as a pending layout.
     */
    private void autoScroll() {
        post(this::scrollToLastLine);
    }

    /**
     * Style index 1 feeds the normal color and index 0 the highlight color, and each falls back to
     * its default when unset; the TypedArray is recycled only after both reads.
     */
    private void initColors(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, cn.fentelix.ruoshui.client.R.styleable.SegmentTextView);
        mNormalColor = ta.getColor(1, DEFAULT_NORMAL_COLOR);
        mHighlightColor = ta.getColor(0, DEFAULT_HIGHLIGHT_COLOR);
        ta.recycle();
    }

    private void initViewStyle() {
        // 设置默认文字颜色
        setTextColor(mNormalColor);
        // 设置行间距
        setLineSpacing(6, 1.2f);
    }

    private void scrollToLastLine() {
        // getLineTop(getLineCount()) is the bottom of the last line; with 500 px of text in a 300
        // px view, it scrolls to 200 plus the bottom padding.
        int scrollAmount = getLayout().getLineTop(getLineCount()) - getHeight();
        if (scrollAmount > 0) {
            scrollTo(0, scrollAmount + getPaddingBottom());
        }
    }

    private void scrollToBottomReal() {
        // With no window, no layout yet, or no lines, there is nothing to measure, so nothing is
        // done.
        if (!isAttachedToWindow() || getLayout() == null || getLineCount() == 0) {
            return;
        }

        // Example: layout height 400, padding 10 top and bottom, view height 300 gives lineTop 420
        // and viewBottom 280, so it scrolls to 140.
        int lineTop = getLayout().getHeight() + getPaddingTop() + getPaddingBottom();
        int viewBottom = getHeight() - getPaddingTop() - getPaddingBottom();
        if (lineTop > viewBottom) {
            int targetY = lineTop - viewBottom;
            smoothScrollTo(0, targetY);
        }
    }

    /**
     * A running animation is cancelled first so two animators don't fight over scrollY; the new
     * one moves from the current scrollY to y over 300 ms and keeps x fixed.
     */
    private void smoothScrollTo(int x, int y) {
        if (mScrollAnimator != null && mScrollAnimator.isRunning()) {
            mScrollAnimator.cancel();
        }

        mScrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
        mScrollAnimator.addUpdateListener(animation ->
                scrollTo(x, (int) animation.getAnimatedValue()));
        mScrollAnimator.setDuration(300); // 动画时长
        mScrollAnimator.start();
    }

    private void updateDisplay() {
        // 合并最终文本和临时文本
        SpannableStringBuilder builder = new SpannableStringBuilder()
                .append(mFinalText)
                .append(mTempText);

        // 给临时文本设置部分染色
        if (mTempText.length() > 0) {
            // The highlight covers exactly the temporary part: with committed length 10 and
            // temporary length 4, the span is [10, 14).
            int start = mFinalText.length();
            int end = start + mTempText.length();
            builder.setSpan(
                    new ForegroundColorSpan(mHighlightColor),
                    start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        setText(builder);

        if (!mAutoScrollEnabled) {
            return;
        }

        // Posting before adding the pre-draw listener lets setText's relayout happen first, so the
        // scroll measures the new text.
        post(this::addPreDrawScrollListener);
    }

    /**
     * Committing text drops the current temporary part, so the provisional tail is not shown next
     * to the committed text.
     */
    public void addFinalText(CharSequence text) {
        mTempText = "";
        mFinalText.append(text);
        updateDisplay();
    }

    /**
     * Calls setText directly instead of updateDisplay, so no bottom scroll is scheduled; instead
     * the view goes back to the top, animated only when auto-scroll is on.
     */
    public void clearAll() {
        mFinalText.clear();
        mTempText = "";
        setText("");

        if (mAutoScrollEnabled) {
            smoothScrollTo(0, 0);
        } else {
            scrollTo(0, 0);
        }
    }

    /**
     * Debounced: each call removes the pending runnable and posts a new one 50 ms later, so a
     * burst of size changes gives one scroll.
     */
    public void scrollToBottom() {
        if (!isAttachedToWindow()) {
            return;
        }

        if (mScrollRunnable != null) {
            mHandler.removeCallbacks(mScrollRunnable);
        }

        mScrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isAttachedToWindow() || getLayout() == null || getLineCount() == 0) {
                    return;
                }

                // Example: last line bottom 600 with padding 8 and 8 gives 616; height 400 gives
                // viewBottom 384, so the target is 232, skipped if scrollY is already 227 or more.
                int lineTop = getLayout().getLineTop(getLineCount());
                int lineBottom = lineTop + getPaddingTop() + getPaddingBottom();
                int viewBottom = getHeight() - getPaddingTop() - getPaddingBottom();
                if (lineBottom > viewBottom) {
                    int targetY = lineBottom - viewBottom;
                    // 只有当目标位置与当前位置差异较大时才滚动
                    if (getScrollY() < targetY - 5) {
                        smoothScrollTo(0, targetY);
                    }
                }
            }
        };

        // 延迟执行
        mHandler.postDelayed(mScrollRunnable, 50);
    }

    /**
     * Only affects later updateDisplay and clearAll calls; a scroll already scheduled still runs.
     */
    public void setAutoScrollEnabled(boolean isAutoScrollEnabled) {
        this.mAutoScrollEnabled = isAutoScrollEnabled;
    }

    /**
     * Re-renders right away so the highlight span picks up the new color.
     */
    public void setColorConfig(int normalColor, int highlightColor) {
        mNormalColor = normalColor;
        mHighlightColor = highlightColor;
        setTextColor(normalColor);
        updateDisplay();
    }

    /**
     * Replaces both parts; a null highlight becomes empty, so updateDisplay adds no span.
     */
    public void setContent(CharSequence text, CharSequence highlightText) {
        mFinalText.clear();
        if (text != null && text.length() > 0) {
            mFinalText.append(text);
        }
        mTempText = highlightText == null ? "" : highlightText;
        updateDisplay();
    }

    /**
     * Only stores the color used for the temporary part's span on the next updateDisplay; it does
     * not call the superclass setter.
     */
    @Override
    public void setHighlightColor(@ColorInt int color) {
        this.mHighlightColor = color;
    }

    /**
     * Changes the base text color right away; the highlighted part keeps its span color.
     */
    public void setNormalColor(@ColorInt int color) {
        this.mNormalColor = color;
        setTextColor(color);
    }

    /**
     * tempText must not be null, since updateDisplay calls length() on it.
     */
    public void updateTemporaryText(CharSequence tempText) {
        this.mTempText = tempText;
        updateDisplay();
    }

    public SegmentTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Text set in XML is moved into the committed part and cleared, so it appears once, through
     * updateDisplay on the first layout pass.
     */
    public SegmentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColors(context, attrs);
        initViewStyle();

        // 初始化时处理原始文本
        CharSequence initialText = getText();
        if (initialText != null && initialText.length() > 0) {
            mFinalText.append(initialText);
            super.setText("");  // 清空原始文本避免重复显示
        }

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mIsFirstCreate) {
                    updateDisplay();
                    mIsFirstCreate = false;
                }

                // 仅在大小变化时滚动
                if (mLastHeight != getHeight() || mLastWidth != getWidth()) {
                    // The new size is stored before scrolling, so later layouts at the same size
                    // do not scroll again.
                    mLastHeight = getHeight();
                    mLastWidth = getWidth();
                    scrollToBottom();
                }
            }
        });
    }
}
