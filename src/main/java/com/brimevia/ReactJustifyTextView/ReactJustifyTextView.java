/*
 * A React Native Android text view that lays out its text in its own StaticLayout and sizes itself
 * from that layout's height. When justification is on and selection is off, it draws the text
 * itself, spreading each wrapped line's spare width between words or characters. setText,
 * setJustify and a width change set mNeedsLayout. onMeasure rebuilds the layout whenever it has
 * text and a positive width, while onLayout rebuilds it only when the flag is set or the bounds
 * changed. After either rebuild, a layout event with each line's metrics in dp is sent to React.
 * Selectable mode hands drawing back to TextView.
 */
package com.brimevia.ReactJustifyTextView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.events.EventDispatcher;

public class ReactJustifyTextView extends AppCompatTextView {
    private static final String TAG = "ReactJustifyTextView";
    
    /**
     * Cleared only in onLayout after a rebuild. onMeasure ignores it and rebuilds whenever it has
     * text and a positive width.
     */
    private boolean mNeedsLayout = true;
    private boolean mJustify = true;
    private boolean mSelectable = false;
    /**
     * Copied from TextView's paint in init and refreshed from it in createLayout before every
     * build, so size or typeface changes reach the layout.
     */
    private TextPaint mTextPaint;
    private Layout mLayout; // 只使用StaticLayout
    /**
     * The text last passed to setText. createLayout, drawJustifiedText and sendOnLayoutEvent read
     * this rather than getText().
     */
    private CharSequence mText;
  
    public ReactJustifyTextView(Context context) {
        super(context);
        init();
    }
    
    public ReactJustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        // 初始化文本绘制
        mTextPaint = new TextPaint(getPaint());
        // Runs after the superclass constructor. Until this line, mTextPaint is null, which is why
        // setTextColor checks it.
        mTextPaint.setAntiAlias(true);
        
        // 设置默认值
        setTextColor(Color.BLACK);
        // No extra spacing and a multiplier of 1, which createLayout reads back through
        // getLineSpacingExtra and getLineSpacingMultiplier.
        setLineSpacing(0, 1.0f);
        
        // 调试输出
        Log.d(TAG, "初始化完成");
    }
    
    @Override
    public void setText(CharSequence text, BufferType type) {
        // Stored before super.setText so the rebuild triggered below lays out this text.
        mText = text;
        mNeedsLayout = true;
        
        // 确保根据可选中状态设置正确的BufferType
        BufferType bufferType = mSelectable ? BufferType.SPANNABLE : type;
        
        super.setText(text, bufferType);
        // 调试输出
        Log.d(TAG, "文本已设置: " + (text != null ? 
            "\"" + text.toString().substring(0, Math.min(50, text.length())) + "...\" (长度:" + text.length() + ")" : "null"));
        Log.d(TAG, "文本颜色: " + Integer.toHexString(getCurrentTextColor()));
        Log.d(TAG, "文本可选择性: " + mSelectable);
        invalidate();
        // requestLayout is needed as well as invalidate because the new text can change the line
        // count and so the measured height.
        requestLayout();
    }
    
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        if (mTextPaint != null) {
            mTextPaint.setColor(color);
            Log.d(TAG, "文本颜色已设置为: " + Integer.toHexString(color));
        }
        invalidate();
    }
    
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // The layout depends only on width, so a change in height alone does not force a rebuild.
        if (w != oldw) {
            mNeedsLayout = true;
            Log.d(TAG, "大小已更改: width=" + w + ", height=" + h);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 获取测量模式和尺寸
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // 打印调试信息
        Log.d(TAG, "onMeasure: widthMode=" + getModeString(widthMode) + ", widthSize=" + widthSize);
        Log.d(TAG, "onMeasure: heightMode=" + getModeString(heightMode) + ", heightSize=" + heightSize);
        
        // 确定最终宽度值
        int availableWidth = widthSize - getPaddingLeft() - getPaddingRight();
        int finalWidth;

        // 如果宽度模式是UNSPECIFIED或AT_MOST且父视图是包装内容的
        if (widthMode == MeasureSpec.UNSPECIFIED || (widthMode == MeasureSpec.AT_MOST && getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT)) {
            // 尝试获取父视图的宽度
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                finalWidth = parent.getWidth() - getPaddingLeft() - getPaddingRight();
                Log.d(TAG, "使用父视图宽度: " + finalWidth);
                availableWidth = finalWidth;
            } else {
                // 无法获取父视图，使用默认最大宽度
                finalWidth = Math.max(availableWidth, 1080);
                Log.d(TAG, "使用默认最大宽度: " + finalWidth);
                availableWidth = finalWidth;
            }
            // An AT_MOST limit caps the layout, or onLayout rebuilds it narrower and taller.
            if (widthMode == MeasureSpec.AT_MOST) {
                availableWidth = Math.min(availableWidth, widthSize - getPaddingLeft() - getPaddingRight());
            }
        }
        
        // 确保sContent有效
        if (availableWidth <= 0 || mText == null || mText.length() <= 0) {
            // 如果宽度无效或没有文本，使用默认测量
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            Log.d(TAG, "使用默认测量: width=" + getMeasuredWidth() + ", height=" + getMeasuredHeight());
            return;
        }
        
        // 使用原生功能只创建布局
        Log.d(TAG, "可用宽度: " + availableWidth + "px");
        // If the build throws or returns early, mLayout keeps its previous value, so the null
        // check below catches only the case where no layout has ever been built.
        createLayout(availableWidth);
        
        if (mLayout == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            Log.d(TAG, "使用默认测量: width=" + getMeasuredWidth() + ", height=" + getMeasuredHeight());
            return;
        }
        
        // 计算布局必需的实际内容高度
        int contentHeight = mLayout.getHeight() + getPaddingTop() + getPaddingBottom();
        Log.d(TAG, "计算的内容高度: " + contentHeight + "px, 行数: " + mLayout.getLineCount());
        
        // 确定最终宽度
        int finalMeasuredWidth;
        if (widthMode == MeasureSpec.EXACTLY) {
            finalMeasuredWidth = widthSize; // 精确宽度
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // For example, availableWidth 760 plus 40 px of padding against an AT_MOST of 800
            // gives 800.
            finalMeasuredWidth = Math.min(availableWidth + getPaddingLeft() + getPaddingRight(), widthSize);
        } else {
            finalMeasuredWidth = availableWidth + getPaddingLeft() + getPaddingRight();
        }
        
        // 确定最终高度 - 关键部分
        int finalMeasuredHeight;
        if (heightMode == MeasureSpec.EXACTLY && heightSize < contentHeight) {
            // 精确指定的高度小于内容高度时，先记录该尺寸
            finalMeasuredHeight = heightSize;
            Log.d(TAG, "使用精确指定的高度: " + finalMeasuredHeight);
        } else {
            // 否则使用内容计算的高度
            finalMeasuredHeight = contentHeight;
            
            // 但如果是AT_MOST模式且计算高度超过了允许的最大值，则限制在最大值内
            if (heightMode == MeasureSpec.AT_MOST && contentHeight > heightSize) {
                finalMeasuredHeight = heightSize;
            }
            Log.d(TAG, "使用内容计算的高度: " + finalMeasuredHeight);
        }
        
        // 确保高度不会小于内容需要的高度，防止截断
        finalMeasuredHeight = Math.max(finalMeasuredHeight, contentHeight);
        
        // 设置测量尺寸
        setMeasuredDimension(finalMeasuredWidth, finalMeasuredHeight);
        // Sent after setMeasuredDimension so the event's height field reads the value just
        // measured.
        sendOnLayoutEvent();
        
        // 调试输出最终测量结果
        Log.d(TAG, "最终测量结果: width=" + finalMeasuredWidth + ", height=" + finalMeasuredHeight);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        // The layout width excludes horizontal padding, matching the translate in onDraw.
        int width = right - left - getPaddingLeft() - getPaddingRight();
        
        if (mNeedsLayout || changed) {
            createLayout(width);
            sendOnLayoutEvent();
            
            // Cleared even if createLayout returned early on a non-positive width. In that case,
            // the old layout stays until the text, justify flag or bounds change again.
            mNeedsLayout = false;
            
            // 详细布局信息调试
            Log.d(TAG, "布局已更新, 宽度=" + width + 
                ", 高度=" + (bottom - top) + 
                ", 文本长度=" + (mText != null ? mText.length() : 0) + 
                ", 布局高度=" + (mLayout != null ? mLayout.getHeight() : 0));
        }
    }
    
    private void createLayout(int width) {
        // Returning leaves the previous mLayout in place, so drawing and events keep using the
        // last good layout.
        if (mText == null || width <= 0) {
            Log.d(TAG, "无法创建布局: " + (mText == null ? "文本为空" : "宽度 <= 0"));
            return;
        }
        
        // 输出布局创建前的关键信息
        Log.d(TAG, "创建布局: 宽度=" + width + ", 文本长度=" + mText.length() + ", 两端对齐=" + mJustify);
        
        try {
            // Takes typeface, weight, letter spacing and size from TextView's paint, then the colour.
            mTextPaint.set(getPaint());
            mTextPaint.setColor(getCurrentTextColor());
            
            Layout.Alignment alignment;
            // Both paths map horizontal gravity to an alignment. RIGHT and END give
            // ALIGN_OPPOSITE, and anything else, START included, gives ALIGN_NORMAL.
            final int textAlignment = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            
            switch (textAlignment) {
                case Gravity.LEFT:
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                case Gravity.RIGHT:
                case Gravity.END:
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                default:
                    alignment = Layout.Alignment.ALIGN_NORMAL;
            }
            
            // 创建布局构建器(API 23+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Lays out the whole text at the given width. Line breaks chosen here are the ones
                // drawJustifiedText later redraws line by line.
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(
                    mText,
                    0,
                    mText.length(),
                    mTextPaint,
                    width
                )
                .setAlignment(alignment)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
                
                // 启用原生两端对齐(API 26+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mJustify) {
                    // This only affects layouts built on API 26 and later. Older builds keep plain
                    // line widths.
                    builder.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                    Log.d(TAG, "使用原生两端对齐模式");
                }
                
                // 如果设置了最大行数，则限制行数
                if (getMaxLines() > 0) {
                    // TextView reports -1 when no line limit is set, so only a positive limit is
                    // passed on. StaticLayout stops at that limit only when it ellipsizes.
                    builder.setMaxLines(getMaxLines()).setEllipsize(TextUtils.TruncateAt.END);
                    Log.d(TAG, "设置最大行数: " + getMaxLines());
                }
                
                // 为了更好地处理多行，确保我们使用最合适的配置
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On API 28 and later, lines containing characters from fallback fonts get the
                    // taller fallback line height instead of being clipped to the primary font's
                    // metrics.
                    builder.setUseLineSpacingFromFallbacks(true);
                }
                
                mLayout = builder.build();
            } else {
                // 兼容旧版API的构建方式
                mLayout = new StaticLayout(
                    mText,
                    mTextPaint,
                    width,
                    alignment,
                    getLineSpacingMultiplier(),
                    getLineSpacingExtra(),
                    getIncludeFontPadding()
                );
            }
            
            // 输出布局创建结果信息
            Log.d(TAG, "布局创建成功, 行数: " + mLayout.getLineCount() + 
                ", 布局宽度: " + width + 
                ", 布局高度: " + mLayout.getHeight() +
                ", 首行宽度: " + (mLayout.getLineCount() > 0 ? mLayout.getLineWidth(0) : 0.0f));
        } catch (Exception e) {
            // mLayout keeps whatever it held before, so a failure on the first build leaves it
            // null and onDraw falls back to TextView drawing.
            Log.e(TAG, "创建布局时出错", e);
            // 确保在错误情况下，至少有一个基本布局能显示内容
            super.setText(mText);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // 如果未成功创建布局，使用默认绘制
        if (mLayout == null || mSelectable) {
            Log.d(TAG, "onDraw: " + 
                (mLayout == null ? "布局为null" : "文本可选择") + 
                "，使用默认绘制");
            super.onDraw(canvas);
            return;
        }
        
        Log.d(TAG, "onDraw: 绘制开始, 两端对齐=" + mJustify);
        
        // 保存原始状态
        canvas.save();
        
        // 高度由onMeasure处理，这里只按padding平移
        canvas.translate(getPaddingLeft(), getPaddingTop());
        
        // 绘制文本
        if (mJustify) {
            drawJustifiedText(canvas);
        } else {
            // The unjustified path lets the layout draw itself, which keeps its alignment, spans
            // and ellipsis.
            mLayout.draw(canvas);
        }
        
        // 恢复原始状态
        canvas.restore();
        Log.d(TAG, "onDraw: 绘制完成");
    }
    
    /**
     * 两端对齐文本绘制 - 直接使用Canvas的drawText方法实现文本排版
     */
    private void drawJustifiedText(Canvas canvas) {
        Log.d(TAG, "绘制两端对齐文本");
        
        // A copy of mTextPaint is used for measuring and drawing so the per-line drawText calls
        // share one paint built from the last layout build.
        TextPaint textPaint = new TextPaint(mTextPaint);
        int lineCount = mLayout.getLineCount();
        
        for (int i = 0; i < lineCount; i++) {
            int lineStart = mLayout.getLineStart(i);
            int lineEnd = mLayout.getLineEnd(i);
            boolean isLastLine = i == lineCount - 1;
            
            // 跳过末尾可能的换行符
            boolean lineEndsWithNewline = lineEnd > 0 && lineEnd <= mText.length() && 
                                         mText.charAt(lineEnd - 1) == '\n';
                                         
            // The trailing newline, and below the spaces that end a wrapped line, are stripped so
            // they are neither measured nor drawn.
            CharSequence lineText = mText.subSequence(lineStart, lineEnd);
            
            // 如果是以换行符结束，移除换行符
            if (lineEndsWithNewline && lineText.length() > 0) {
                lineText = lineText.subSequence(0, lineText.length() - 1);
            }
            
            // The regex removes only trailing ASCII spaces. Tabs and leading spaces stay and are
            // drawn.
            String line = lineText.toString().replaceAll(" +$", "");
            // Every line in this path is drawn from x = 0 at the layout's baseline, so lines start
            // at the left padding edge whatever alignment the layout was built with.
            float lineBaseline = mLayout.getLineBaseline(i);
            
            // 空行不绘制
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            
            // 非最后一行且不是包含换行符的行，执行两端对齐
            if (!isLastLine && !lineEndsWithNewline) {
                float textWidth = textPaint.measureText(line);
                float layoutWidth = mLayout.getWidth();
                
                // 如果行宽不足，才应用对齐处理
                if (layoutWidth - textWidth > 0.02f * layoutWidth) { // 允许2%的误差
                    // 判断是中文还是英文混排
                    if (line.contains(" ") && line.trim().split("\\s+").length > 1) {
                        // 英文或中英混合，主要以空格分隔
                        drawJustifiedEnglishText(canvas, line, textPaint, lineBaseline, layoutWidth);
                    } else {
                        // 纯中文或中英混合文本
                        drawJustifiedChineseText(canvas, line, textPaint, lineBaseline, layoutWidth);
                    }
                } else {
                    // 行已经够宽，直接绘制
                    canvas.drawText(line, 0, lineBaseline, textPaint);
                }
            } else {
                // 最后一行或包含换行符的行，直接绘制
                canvas.drawText(line, 0, lineBaseline, textPaint);
            }
        }
    }
    
    /**
     * 中文两端对齐绘制
     */
    private void drawJustifiedChineseText(Canvas canvas, String line, TextPaint paint, float baseline, float totalWidth) {
        // Called from drawJustifiedText with a line already stripped of its newline and trailing
        // spaces.
        if (line.isEmpty()) return;
        
        float measuredWidth = paint.measureText(line);
        // Counted, measured and drawn by code point, so a surrogate pair stays one character.
        int charCount = line.codePointCount(0, line.length());
        
        if (charCount <= 1) {
            canvas.drawText(line, 0, baseline, paint);
            return;
        }
        
        // 计算每个字之间需要添加的平均间距
        float extraSpaceEachChar = (totalWidth - measuredWidth) / (charCount - 1);
        
        Log.d(TAG, "中文两端对齐: 文本=\"" + line.substring(0, Math.min(line.length(), 20)) + 
              (line.length() > 20 ? "..." : "") + "\", 宽度=" + measuredWidth + 
              ", 目标宽度=" + totalWidth + ", 字符数=" + charCount + 
              ", 每字符间距=" + extraSpaceEachChar);
        
        // 逐字绘制
        float xPosition = 0;
        for (int i = 0, start = 0, end; i < charCount; i++, start = end) {
            end = line.offsetByCodePoints(start, 1);
            String currentChar = line.substring(start, end);
            float charWidth = paint.measureText(currentChar);
            
            // 检查是否是标点符号
            boolean isPunctuation = isPunctuationMark(currentChar);
            
            // 绘制当前字符
            canvas.drawText(currentChar, xPosition, baseline, paint);
            xPosition += charWidth;
            
            // 添加字符间距
            if (i < charCount - 1) {
                // 标点符号后添加一半间距，标点符号前不添加，其他字符添加完整间距
                if (isPunctuation || isPunctuationMark(String.valueOf(line.charAt(end)))) {
                    if (isPunctuation) {
                        xPosition += extraSpaceEachChar * 0.5f;
                    }
                } else {
                    xPosition += extraSpaceEachChar;
                }
            }
        }
    }
    
    /**
     * 判断是否为标点符号
     */
    private boolean isPunctuationMark(String text) {
        // Matching is by String.contains, so a one-character string counts when it appears in this
        // list. Only full-width marks, the dash and the ellipsis are listed, so ASCII punctuation
        // gets full spacing.
        String punctuations = "，。、；：？！“”‘’（）【】《》—…";
        return punctuations.contains(text);
    }
    
    /**
     * 英文两端对齐绘制
     */
    private void drawJustifiedEnglishText(Canvas canvas, String line, TextPaint paint, float baseline, float totalWidth) {
        // Callers pass a line with its trailing spaces removed, so the last word is never empty.
        if (line.isEmpty()) return;
        
        // Splitting on a single space means runs of spaces yield empty words. Each empty word
        // still counts as a gap, so every space in the line gets a share of the spare width.
        String[] words = line.split(" ");
        if (words.length <= 1) {
            canvas.drawText(line, 0, baseline, paint);
            return;
        }
        
        float measuredWidth = paint.measureText(line);
        float spaceWidth = paint.measureText(" ");
        
        // 计算每个词之间需要添加的平均间距
        float extraSpace = (totalWidth - measuredWidth) / (words.length - 1);
        
        Log.d(TAG, "英文两端对齐: 文本=\"" + line + "\", 宽度=" + measuredWidth + 
              ", 目标宽度=" + totalWidth + ", 每空格额外间距=" + extraSpace);
        
        // 逐词绘制
        float xPosition = 0;
        for (int i = 0; i < words.length; i++) {
            canvas.drawText(words[i], xPosition, baseline, paint);
            xPosition += paint.measureText(words[i]);
            if (i < words.length - 1) {
                xPosition += spaceWidth + extraSpace; // 添加空格和额外间距
            }
        }
    }
    
    public void setJustify(boolean justify) {
        // Acts only on a real change. Setting mNeedsLayout and requesting layout makes the next
        // build pick up or drop the API 26 justification mode.
        if (mJustify != justify) {
            mJustify = justify;
            Log.d(TAG, "两端对齐已" + (justify ? "启用" : "禁用"));
            mNeedsLayout = true;
            invalidate();
            requestLayout();
        }
    }
    
    /**
     * 设置文本是否可选择
     * @param selectable 是否可选择
     */
    public void setSelectable(boolean selectable) {
        // Does nothing when the value is unchanged, so repeated calls do not reset the text or
        // focus state.
        if (mSelectable != selectable) {
            mSelectable = selectable;
            
            // 设置原生文本可选择性
            setTextIsSelectable(selectable);
            
            // 添加必要的属性以支持文本选择
            if (selectable) {
                // 启用文本选择
                setMovementMethod(LinkMovementMethod.getInstance());
                setFocusable(true);
                setFocusableInTouchMode(true);
                setClickable(true);
                setLongClickable(true);
            } else {
                // 禁用文本选择
                setMovementMethod(null);
                setFocusable(false);
                setFocusableInTouchMode(false);
                setClickable(false);
                setLongClickable(false);
            }
            
            Log.d(TAG, "文本可选择性已设置为: " + selectable);
            
            // 如果文本已设置，则重新设置文本以应用可选择性
            if (mText != null) {
                // 确保设置为Spannable，这对于文本选择很重要
                setText(mText, TextView.BufferType.SPANNABLE);
            }
            
            invalidate();
        }
    }
    
    /**
     * 发送onLayout事件，包含所有行的信息
     */
    private void sendOnLayoutEvent() {
        // No event is sent until a layout exists, so React hears nothing for text that has never
        // been laid out.
        if (mLayout == null) {
            return;
        }

        // The cast requires the view to be created with a ReactContext, or it throws
        // ClassCastException.
        ReactContext reactContext = (ReactContext) getContext();
        EventDispatcher eventDispatcher =
            UIManagerHelper.getEventDispatcherForReactTag(reactContext, getId());

        // When no dispatcher is found for this view's id, the event is dropped without error.
        if (eventDispatcher == null) {
            return;
        }

        WritableMap event = Arguments.createMap();
        WritableArray lines = Arguments.createArray();

        // 获取当前视图的总高度
        int viewHeight = getMeasuredHeight();

        for (int i = 0; i < mLayout.getLineCount(); i++) {
            WritableMap line = Arguments.createMap();
            // 以dp为单位传递行信息
            line.putDouble("x", PixelUtil.toDIPFromPixel(mLayout.getLineLeft(i)));
            line.putDouble("y", PixelUtil.toDIPFromPixel(mLayout.getLineTop(i)));
            line.putDouble("width", PixelUtil.toDIPFromPixel(mLayout.getLineWidth(i)));
            line.putDouble("height", PixelUtil.toDIPFromPixel(mLayout.getLineBottom(i) - mLayout.getLineTop(i)));
            // Layout reports ascent as a negative offset from the baseline, so it is negated to
            // send a positive distance.
            line.putDouble("ascent", PixelUtil.toDIPFromPixel(-mLayout.getLineAscent(i)));
            line.putDouble("descent", PixelUtil.toDIPFromPixel(mLayout.getLineDescent(i)));

            // 添加每行文本内容
            int start = mLayout.getLineStart(i);
            int end = mLayout.getLineEnd(i);
            // The line text includes any trailing newline or spaces. Indices past the stored text
            // yield an empty string.
            if (start < end && end <= mText.length()) {
                String lineText = mText.subSequence(start, end).toString();
                line.putString("text", lineText);
            } else {
                line.putString("text", "");
            }

            lines.pushMap(line);
        }

        event.putArray("lines", lines);
        // 确保传递最终高度
        event.putDouble("height", PixelUtil.toDIPFromPixel(viewHeight));

        eventDispatcher.dispatchEvent(new TextLayoutEvent(getId(), event));

        // 添加详细调试信息
        Log.d(TAG, "文本布局事件已发送, 行数: " + mLayout.getLineCount() +
              ", 总高度: " + viewHeight + "px");
    }

    // MeasureSpec模式转换为可读字符串
    private String getModeString(int mode) {
        // Used only to make the MeasureSpec modes readable in onMeasure's log output.
        switch (mode) {
            case MeasureSpec.UNSPECIFIED:
                return "UNSPECIFIED";
            case MeasureSpec.AT_MOST:
                return "AT_MOST";
            case MeasureSpec.EXACTLY:
                return "EXACTLY";
            default:
                return "UNKNOWN";
        }
    }
}
