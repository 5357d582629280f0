/*
 * Checks ReactJustifyTextView as its manager makes it, by measuring it, laying it out and drawing
 * it onto a recording canvas. Justified text comes out as one drawText(String) call per word or
 * character, each at its own x, while unjustified or selectable text goes through the TextView's
 * Layout and shows up as range draws. Layout events land in ReactHostStandIn's list, and the tests
 * read their lines in dp at the 2x density of xhdpi. Native graphics mode gives real font
 * measurement, which the tests' width arithmetic relies on.
 */
package com.brimevia.ReactJustifyTextView;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brimevia.BrimeviaPackage;
import com.brimevia.ReactHostStandIn;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/** The view made by the app's own package, its props applied as React Native applies them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class ReactJustifyTextViewTest {
    private static final int TAG = 3; // odd: a tag of the old architecture's UIManagerModule

    /** One drawText call: its text, x and a copy of its paint. */
    static class Draw {
        final String text;
        final float x;
        final Paint paint;

        Draw(CharSequence text, float x, Paint paint) {
            this.text = text.toString();
            this.x = x;
            // The view may change and reuse one Paint between draws, so each record keeps a copy
            // taken at draw time.
            this.paint = new Paint(paint);
        }
    }

    /** A canvas that records text drawn as strings (the view's own drawing) and as ranges (a Layout's). */
    static class Recorder extends Canvas {
        final List<Draw> strings = new ArrayList<>();
        final List<Draw> ranges = new ArrayList<>();

        Recorder() {
            // A real bitmap backs the canvas, so draw calls not overridden here still have pixels
            // to draw on.
            super(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            strings.add(new Draw(text, x, paint));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            // Only the drawn range is kept, so a Layout drawing one line of a longer text records
            // just that line.
            ranges.add(new Draw(text.subSequence(start, end), x, paint));
        }
    }

    private ReactHostStandIn host;
    private ReactJustifyTextViewManager manager;

    @Before
    public void setUp() {
        host = new ReactHostStandIn();
        // Index 0 of the package's view-manager list.
        manager = (ReactJustifyTextViewManager) new BrimeviaPackage().createViewManagers(host.reactContext).get(0);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Creates the view through its manager and adds it to a parent, as React Native does. */
    private ReactJustifyTextView text(Object... props) {
        ReactJustifyTextView view = host.create(manager, TAG, props);
        // The parent gives the view layout params, whose width one test later sets to
        // WRAP_CONTENT.
        new FrameLayout(host.context).addView(view);
        return view;
    }

    private Recorder layOut(ReactJustifyTextView view, int width) {
        // The width is fixed and the height unbounded, so the view picks its height from the text.
        view.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
        view.layout(0, 0, width, view.getMeasuredHeight());
        Recorder canvas = new Recorder();
        view.draw(canvas);
        return canvas;
    }

    private ReadableArray lastLines() throws Exception {
        // Lines of the newest event sent, the layout the view reported most recently.
        return ReactHostStandIn.data(host.events.get(host.events.size() - 1)).getArray("lines");
    }

    @Test
    public void spreadsWrappedLinesToTheFullWidth() {
        ReactJustifyTextView view = text("text", "aaa bbb ccc ddd eee fff");
        Paint paint = view.getPaint();
        // The width fits 'aaa bbb ccc' plus half of ' ddd', so line one breaks after 'ccc' and
        // leaves some slack to spread over its two gaps.
        int width = (int) (paint.measureText("aaa bbb ccc") + paint.measureText(" ddd") / 2);

        List<Draw> draws = layOut(view, width).strings;

        // Line one: three words, the first at 0 and the last ending at the right edge.
        assertEquals("aaa", draws.get(0).text);
        assertEquals(0, draws.get(0).x, 0);
        assertEquals("ccc", draws.get(2).text);
        // Within 1 px, since word positions are fractional.
        assertEquals(width, draws.get(2).x + paint.measureText("ccc"), 1);
        // The last line is drawn as it is.
        Draw last = draws.get(draws.size() - 1);
        assertEquals(0, last.x, 0);
        assertTrue(last.text.endsWith("fff"));

        // With justify off, the view leaves drawing to TextView, which draws whole lines as
        // ranges.
        host.update(manager, view, "justify", false);
        Recorder plain = layOut(view, width);
        assertTrue(plain.strings.isEmpty());
        assertEquals("aaa bbb ccc", plain.ranges.get(0).text);
    }

    @Test
    public void reportsItsLinesInDpAfterMeasureAndLayout() throws Exception {
        ReactJustifyTextView view = text("text", "aaa bbb ccc ddd eee fff");
        view.measure(makeMeasureSpec(200, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
        // Measuring alone already sends one layout event; layout sends a second.
        assertEquals(1, host.events.size());
        view.layout(0, 0, 200, view.getMeasuredHeight());
        assertEquals(2, host.events.size());

        TextLayoutEvent event = (TextLayoutEvent) host.events.get(1);
        assertEquals("topTextLayout", event.getEventName());
        assertEquals(TAG, event.getViewTag());
        ReadableArray lines = event.getEventData().getArray("lines");
        assertTrue(lines.size() > 1);
        StringBuilder text = new StringBuilder();
        double bottom = 0;
        for (int i = 0; i < lines.size(); i++) {
            ReadableMap line = lines.getMap(i);
            text.append(line.getString("text"));
            // Lines stack with no gap: each y equals the sum of the heights above it.
            assertEquals(bottom, line.getDouble("y"), 0.01);
            assertTrue(line.getDouble("width") > 0 && line.getDouble("ascent") > 0 && line.getDouble("descent") > 0);
            assertEquals(0, line.getDouble("x"), 0);
            bottom += line.getDouble("height");
        }
        assertEquals("aaa bbb ccc ddd eee fff", text.toString());
        // Density 2: the height in dp is half the measured pixels, which the lines fill.
        assertEquals(view.getMeasuredHeight() / 2.0, event.getEventData().getDouble("height"), 0);
        // The heights of all the lines add up to the reported total.
        assertEquals(bottom, event.getEventData().getDouble("height"), 0.01);
    }

    @Test
    public void appliesTheStylingProps() throws Exception {
        ReactJustifyTextView view = text("text", "aaa bbb ccc ddd eee fff ggg hhh iii jjj");
        // Sizes are in dp and reach the view doubled at xhdpi: fontSize 20 gives 40 px text.
        host.update(manager, view, "fontSize", 20.0, "fontFamily", "serif", "color", Color.RED,
                "letterSpacing", 2.0, "includeFontPadding", false, "backgroundColor", Color.BLUE,
                "maxLines", 2, "ellipsize", "head", "padding", 4.0);
        // A second update applies more props over the first; padding set earlier stays wherever
        // these props don't override it.
        host.update(manager, view, "fontWeight", "bold", "lineHeight", 40.0,
                "paddingLeft", 6.0, "paddingTop", 7.0, "paddingRight", 8.0);

        assertEquals(40, view.getTextSize(), 0);
        Paint.FontMetrics metrics = view.getPaint().getFontMetrics();
        // lineHeight 40 dp is 80 px; the extra spacing is what remains after the font's own height
        // from ascent to descent.
        assertEquals(80 - (metrics.descent - metrics.ascent), view.getLineSpacingExtra(), 0.01);
        assertFalse(view.getIncludeFontPadding());
        assertEquals(Color.BLUE, ((ColorDrawable) view.getBackground()).getColor());
        // ellipsize 'head' maps to TruncateAt.START.
        assertEquals(TextUtils.TruncateAt.START, view.getEllipsize());
        // padding 4 dp (8 px) sets every side; the later 6, 7 and 8 dp set left, top and right to
        // 12, 14 and 16 px, and the bottom keeps 8.
        assertEquals(12, view.getPaddingLeft());
        assertEquals(14, view.getPaddingTop());
        assertEquals(16, view.getPaddingRight());
        assertEquals(8, view.getPaddingBottom());

        List<Draw> draws = layOut(view, 300).strings;
        Paint drawn = draws.get(0).paint;
        assertEquals(Color.RED, drawn.getColor());
        assertEquals(40, drawn.getTextSize(), 0);
        // The drawn paint carries the view's typeface, which fontWeight 'bold' has made bold.
        assertEquals(view.getTypeface(), drawn.getTypeface());
        assertTrue(drawn.getTypeface().isBold());
        assertEquals(0.1f, drawn.getLetterSpacing(), 0); // 2 points are 4 px of a 40 px font
        // maxLines 2 limits the reported lines to two.
        assertEquals(2, lastLines().size());

        host.update(manager, view, "justify", false, "textAlign", "center");
        Draw centred = layOut(view, 300).ranges.get(0);
        float lineWidth = drawn.measureText(centred.text);
        // Centred within the width less the left and right padding: at 300 px, x = (300 - 12 - 16
        // - w) / 2 for a line w px wide.
        assertEquals((300 - 12 - 16 - lineWidth) / 2, centred.x, 1);

        host.update(manager, view, "color", null);
        assertEquals(Color.BLACK, view.getCurrentTextColor());
    }

    @Test
    public void selectableTextIsDrawnByTextView() {
        ReactJustifyTextView view = text("text", "aaa bbb ccc ddd eee fff", "selectable", true);
        assertTrue(view.isTextSelectable());
        assertTrue(layOut(view, 200).strings.isEmpty());

        // Turning selectable off brings back the view's own word-by-word drawing.
        host.update(manager, view, "selectable", false);
        assertFalse(view.isTextSelectable());
        assertFalse(layOut(view, 200).strings.isEmpty());
    }

    @Test
    public void measuresItsHeightFromTheContent() throws Exception {
        ReactJustifyTextView view = text("text", "aaa bbb ccc ddd eee fff", "padding", 5.0);
        view.measure(makeMeasureSpec(200, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
        ReadableArray lines = lastLines();
        ReadableMap last = lines.getMap(lines.size() - 1);
        // Content height in px: the last line's bottom in dp, times 2, plus 20 px of padding, 10
        // px (5 dp) above and 10 px below.
        int content = (int) ((last.getDouble("y") + last.getDouble("height")) * 2) + 20;
        assertEquals(content, view.getMeasuredHeight());

        // An EXACTLY height of half the content is not taken, and an AT_MOST of double does not
        // grow the view: both measure to the content height.
        view.measure(makeMeasureSpec(200, EXACTLY), makeMeasureSpec(content / 2, EXACTLY));
        assertEquals(content, view.getMeasuredHeight());
        view.measure(makeMeasureSpec(200, EXACTLY), makeMeasureSpec(content * 2, AT_MOST));
        assertEquals(content, view.getMeasuredHeight());

        // Wrapping its content in a wider parent, the view lays out at the AT_MOST width it gets.
        ((View) view.getParent()).layout(0, 0, 1000, 1000);
        view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.measure(makeMeasureSpec(200, AT_MOST), makeMeasureSpec(0, UNSPECIFIED));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(content, view.getMeasuredHeight());
    }

    @Test
    public void spreadsCharacterGapsOverTwoPercentWithHalfGapsAfterPunctuation() {
        ReactJustifyTextView view = text("text", "字字，字字字字字字字字字字字");
        Paint paint = view.getPaint();
        float glyph = paint.measureText("字");

        // A gap of a tenth of a character is under 2% of the width: the line is drawn whole.
        List<Draw> whole = layOut(view, (int) Math.ceil(10.1 * glyph)).strings;
        assertEquals("字字，字字字字字字字", whole.get(0).text);

        // At 10.5 glyphs, the half glyph left over is about 5% of the width, so it is spread
        // between the characters.
        List<Draw> spread = layOut(view, (int) (10.5 * glyph)).strings;
        // The second character starts one glyph plus one gap after the first, which is at 0.
        float gap = spread.get(1).x - glyph;
        assertTrue(gap > 0);
        assertEquals("，", spread.get(2).text);
        assertEquals(2 * glyph + gap, spread.get(2).x, 0.01);                                        // none before it
        assertEquals(2 * glyph + paint.measureText("，") + 1.5f * gap, spread.get(3).x, 0.01);  // half after it

        // The two UTF-16 units after the first character form one code point, which must be drawn
        // as a single draw.
        host.update(manager, view, "text", "字\uD83D\uDE00字字字字字字字字字字字字");
        assertEquals("\uD83D\uDE00", layOut(view, (int) (10.5 * glyph)).strings.get(1).text); // one character
    }

    @Test
    public void drawsLinesEndingInALineBreakUnspread() {
        ReactJustifyTextView view = text("text", "aaa bbb\nccc ddd eee fff ggg hhh iii");
        // A line ending in a newline closes its paragraph, so it stays as one unspread draw.
        assertEquals("aaa bbb", layOut(view, 300).strings.get(0).text);
    }

    @Test
    public void emptyTextReplacesTheOldLayoutWithOneEmptyLine() throws Exception {
        ReactJustifyTextView view = text("text", "aaa bbb ccc ddd eee fff");
        // A first layout leaves a Layout and its lines behind.
        layOut(view, 200);
        host.update(manager, view, "text", "");

        assertTrue(layOut(view, 200).strings.isEmpty());
        // Empty text still sends a layout event, carrying one empty line rather than none.
        ReadableArray lines = lastLines();
        assertEquals(1, lines.size());
        assertEquals("", lines.getMap(0).getString("text"));
    }
}
