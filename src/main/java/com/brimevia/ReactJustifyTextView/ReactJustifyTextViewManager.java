/*
 * Maps React Native props onto a ReactJustifyTextView, which starts with black 14sp text, and
 * React then calls the @ReactProp setters as props arrive or are removed. Each setter turns the JS
 * value (points, color ints, strings) into the view's own settings. Many setters read the view's
 * current typeface style, gravity, padding or text size and change only their own part, so the
 * props don't overwrite each other. lineHeight uses the font metrics current when it runs, while
 * letterSpacing is rescaled by fontSize, so size-dependent props depend on the order they arrive
 * in. After each batch a layout is requested, and the native "topTextLayout" event is exported to
 * JS as onTextLayout.
 */
package com.brimevia.ReactJustifyTextView;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

@ReactModule(name = ReactJustifyTextViewManager.REACT_CLASS)
public class ReactJustifyTextViewManager extends SimpleViewManager<ReactJustifyTextView> {

    private static final String TAG = "JustifyTextViewManager";
    public static final String REACT_CLASS = "ReactJustifyTextView";
    
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected ReactJustifyTextView createViewInstance(ThemedReactContext reactContext) {
        Log.d(TAG, "createViewInstance: 创建JustifyTextView实例");
        ReactJustifyTextView view = new ReactJustifyTextView(reactContext);
        
        // 设置默认值
        view.setTextColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        
        return view;
    }

    @ReactProp(name = "text")
    public void setText(ReactJustifyTextView view, String text) {
        // The preview always gets "..." appended, so "Hi" logs as "Hi...".
        Log.d(TAG, "setText: " + (text != null ? (text.substring(0, Math.min(30, text.length())) + "...") : "null"));
        view.setText(text);
        // New text can change the measured size, so a layout pass is requested and then a redraw.
        view.requestLayout();
        view.invalidate();
    }

    @ReactProp(name = "color", customType = "Color")
    public void setColor(ReactJustifyTextView view, Integer color) {
        // Null arrives when the prop is removed, which restores the black default from
        // createViewInstance.
        if (color != null) {
            Log.d(TAG, "setColor: " + Integer.toHexString(color));
            view.setTextColor(color);
        } else {
            Log.d(TAG, "设置默认黑色");
            view.setTextColor(Color.BLACK); // 默认黑色
        }
    }

    /**
     * With the defaultFloat, removing the prop sets 14 again, e.g. 42 px at density 3.
     */
    @ReactProp(name = "fontSize", defaultFloat = 14)
    public void setFontSize(ReactJustifyTextView view, float fontSize) {
        Log.d(TAG, "设置字体大小: " + fontSize);
        // The size is treated as dp and set in raw pixels, so the system font scale is not
        // applied, unlike the 14sp default from createViewInstance. Letter spacing is in ems of
        // the size, so it is rescaled to keep its pixels, whichever of the two props comes first.
        float letterSpacingPx = view.getLetterSpacing() * view.getTextSize();
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, PixelUtil.toPixelFromDIP(fontSize));
        // E.g. 0.1 em at 42 px is 4.2 px; after a change to 60 px it becomes 4.2 / 60 = 0.07 em.
        view.setLetterSpacing(letterSpacingPx / view.getTextSize());
    }

    @ReactProp(name = "fontFamily")
    public void setFontFamily(ReactJustifyTextView view, String fontFamily) {
        // Null leaves the typeface as it is; otherwise NORMAL drops any bold bit, so fontWeight
        // must apply after fontFamily to keep bold.
        if (fontFamily != null) {
            Log.d(TAG, "设置字体: " + fontFamily);
            view.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
        }
    }

    @ReactProp(name = "fontWeight")
    public void setFontWeight(ReactJustifyTextView view, String fontWeight) {
        // Starting from the current style keeps italic while only the BOLD bit is toggled.
        Typeface tf = view.getTypeface();
        int style = Typeface.NORMAL;
        
        if (tf != null) {
            style = tf.getStyle();
        }
        
        if (fontWeight != null) {
            // Weights 500 and up count as bold; "normal" and 100 to 400 clear the bit, e.g. ITALIC
            // (2) with "700" gives 2 | 1 = 3, BOLD_ITALIC.
            if (fontWeight.equals("bold") || 
                fontWeight.equals("500") || 
                fontWeight.equals("600") || 
                fontWeight.equals("700") || 
                fontWeight.equals("800") || 
                fontWeight.equals("900")) {
                style |= Typeface.BOLD;
            } else {
                style &= ~Typeface.BOLD;
            }
            
            Log.d(TAG, "设置字体粗细: " + fontWeight + ", 样式: " + style);
            
            // Deriving from the current typeface keeps the family chosen by fontFamily.
            if (tf != null) {
                view.setTypeface(Typeface.create(tf, style));
            } else {
                view.setTypeface(Typeface.defaultFromStyle(style));
            }
        }
    }

    @ReactProp(name = "lineHeight", defaultFloat = 0)
    public void setLineHeight(ReactJustifyTextView view, float lineHeight) {
        Log.d(TAG, "设置行高: " + lineHeight);

        // Zero is both the default and the removed value, and restores plain spacing: no extra,
        // multiplier 1.
        if (lineHeight == 0) {
            // 默认行高
            view.setLineSpacing(0, 1);
        } else {
            // 计算行间距：行高 - 基准行高(字体高度)
            float lineSpacing = view.getPaint().getFontMetrics().descent -
                    view.getPaint().getFontMetrics().ascent;
            // E.g. 20 at density 3 is 60 px; with a 50 px ascent-to-descent height the extra is 10
            // px, and it goes negative when the font is taller than the line height.
            lineSpacing = PixelUtil.toPixelFromDIP(lineHeight) - lineSpacing;
            
            Log.d(TAG, "计算行间距: 字体高度=" + (view.getPaint().getFontMetrics().descent - view.getPaint().getFontMetrics().ascent) + 
                  ", 额外行间距=" + lineSpacing);
            // A multiplier of 1 leaves the additive extra as the only change to each line.
            view.setLineSpacing(lineSpacing, 1);
        }
    }

    @ReactProp(name = "letterSpacing", defaultFloat = 0)
    public void setLetterSpacing(ReactJustifyTextView view, float letterSpacing) {
        // E.g. 2 at density 3 is 6 px; over a 42 px text size that is about 0.143 em.
        Log.d(TAG, "设置字间距: " + letterSpacing);
        
        // React Native gives points, as for fontSize; TextView takes ems of the text size.
        view.setLetterSpacing(PixelUtil.toPixelFromDIP(letterSpacing) / view.getTextSize());
    }

    @ReactProp(name = "textAlign")
    public void setTextAlign(ReactJustifyTextView view, String textAlign) {
        Log.d(TAG, "设置文本对齐: " + textAlign);
        
        // Vertical gravity bits are kept; only the horizontal ones are replaced below.
        int gravity = view.getGravity();
        
        // 清除水平方向的对齐方式
        gravity = gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK;
        
        // An unrecognised string adds no horizontal bit after the mask cleared them.
        if (textAlign != null) {
            if ("auto".equals(textAlign) || "left".equals(textAlign)) {
                gravity |= Gravity.START;
            } else if ("right".equals(textAlign)) {
                gravity |= Gravity.END;
            } else if ("center".equals(textAlign)) {
                gravity |= Gravity.CENTER_HORIZONTAL;
            } else if ("justify".equals(textAlign)) {
                // 默认水平左对齐方式
                gravity |= Gravity.START;
            }
        } else {
            gravity |= Gravity.START;
        }
        
        view.setGravity(gravity);
    }

    /**
     * Defaults to true, so justification stays on unless JS passes false.
     */
    @ReactProp(name = "justify", defaultBoolean = true)
    public void setJustify(ReactJustifyTextView view, boolean justify) {
        Log.d(TAG, "setJustify: " + justify);
        view.setJustify(justify);
        view.requestLayout();
        view.invalidate();
    }

    @ReactProp(name = "selectable", defaultBoolean = false)
    public void setSelectable(ReactJustifyTextView view, boolean selectable) {
        view.setSelectable(selectable);
    }

    @ReactProp(name = "includeFontPadding", defaultBoolean = true)
    public void setIncludeFontPadding(ReactJustifyTextView view, boolean includeFontPadding) {
        Log.d(TAG, "设置包含字体内边距: " + includeFontPadding);
        // False drops the extra space above ascent and below descent that the font reserves.
        view.setIncludeFontPadding(includeFontPadding);
    }

    @ReactProp(name = "backgroundColor", customType = "Color")
    public void setBackgroundColor(ReactJustifyTextView view, Integer backgroundColor) {
        // 未传递背景色时设为透明
        if (backgroundColor == null) {
            // Null means the prop was removed, so the view clears to transparent.
            view.setBackgroundColor(Color.TRANSPARENT);
            Log.d(TAG, "设置背景色为透明");
        } else {
            // 设置背景色
            view.setBackgroundColor(backgroundColor);
            Log.d(TAG, "设置背景色: " + Integer.toHexString(backgroundColor));
        }
    }

    @ReactProp(name = "maxLines")
    public void setMaxLines(ReactJustifyTextView view, int maxLines) {
        Log.d(TAG, "设置最大行数: " + maxLines);
        // Zero or negative means no limit; an unset int prop arrives as 0, so removing maxLines
        // lifts the cap.
        view.setMaxLines(maxLines > 0 ? maxLines : Integer.MAX_VALUE);
    }

    @ReactProp(name = "ellipsize")
    public void setEllipsize(ReactJustifyTextView view, String ellipsize) {
        Log.d(TAG, "设置省略方式: " + ellipsize);
        
        // Null falls back to tail truncation; an unknown string leaves the current mode, and
        // "clip" turns ellipsizing off.
        if (ellipsize != null) {
            if ("tail".equals(ellipsize)) {
                view.setEllipsize(TextUtils.TruncateAt.END);
            } else if ("head".equals(ellipsize)) {
                view.setEllipsize(TextUtils.TruncateAt.START);
            } else if ("middle".equals(ellipsize)) {
                view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            } else if ("clip".equals(ellipsize)) {
                view.setEllipsize(null);
            }
        } else {
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    @ReactProp(name = "padding")
    public void setPadding(ReactJustifyTextView view, float padding) {
        // The cast truncates, e.g. 1.5 at density 2.625 gives 3.9375, then 3 px.
        int paddingPx = (int) PixelUtil.toPixelFromDIP(padding);
        Log.d(TAG, "设置内边距: " + padding + "dp (" + paddingPx + "px)");
        // All four sides are set; a per-side prop applied after this one overrides just its side.
        view.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    }

    @ReactProp(name = "paddingLeft")
    public void setPaddingLeft(ReactJustifyTextView view, float paddingLeft) {
        // The other sides are read back from the view, so only this side changes.
        view.setPadding((int) PixelUtil.toPixelFromDIP(paddingLeft),
                view.getPaddingTop(),
                view.getPaddingRight(),
                view.getPaddingBottom());
    }

    @ReactProp(name = "paddingTop")
    public void setPaddingTop(ReactJustifyTextView view, float paddingTop) {
        view.setPadding(view.getPaddingLeft(),
                (int) PixelUtil.toPixelFromDIP(paddingTop),
                view.getPaddingRight(),
                view.getPaddingBottom());
    }

    @ReactProp(name = "paddingRight")
    public void setPaddingRight(ReactJustifyTextView view, float paddingRight) {
        view.setPadding(view.getPaddingLeft(),
                view.getPaddingTop(),
                (int) PixelUtil.toPixelFromDIP(paddingRight),
                view.getPaddingBottom());
    }

    // 在适当的时机强制重新布局
    @Override
    protected void onAfterUpdateTransaction(ReactJustifyTextView view) {
        super.onAfterUpdateTransaction(view);
        // A layout is requested after every prop batch, even when no prop affects size.
        view.requestLayout();
    }

    // 导出文本布局事件
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Maps the native event name to the JS handler prop, sent as a direct event to the one
        // view.
        return MapBuilder.<String, Object>builder()
                .put(TextLayoutEvent.EVENT_NAME, MapBuilder.of("registrationName", "onTextLayout"))
                .build();
    }

    @Override
    public void onDropViewInstance(ReactJustifyTextView view) {
        Log.d(TAG, "onDropViewInstance");
        super.onDropViewInstance(view);
    }
}
