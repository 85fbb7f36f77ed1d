/*
 * Draws the widget's calorie summary into a bitmap. render clamps the size, picks a pixel
 * resolution and scales a canvas. draw then works in clamped layout units, picks one of three
 * layouts from width and height, and builds them from the text, ring, macros and button helpers.
 * The helpers share one Paint and each sets its own style and colour before drawing. Text colours
 * depend on the dark and transparent flags.
 */
package com.personal.calorietracker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Draws the home-screen widget into a bitmap.
 */
public final class WidgetRenderer {
    private final Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float scale;
    private final int ink;
    private final int muted;
    private final int track;
    private final boolean transparent;

    private WidgetRenderer(Canvas canvas, Typeface type, boolean dark, boolean transparent, float scale) {
        this.canvas = canvas;
        this.transparent = transparent;
        // The text scale is clamped to 1–2, so 0.85 becomes 1 and 2.5 becomes 2.
        this.scale = Math.max(1f, Math.min(2f, scale));
        // Transparent mode uses the same light inks as dark mode. The track colour has a separate
        // shade for transparent mode.
        ink = Color.parseColor(dark || transparent ? "#e1eee5" : "#28583f");
        muted = Color.parseColor(dark || transparent ? "#bdd0c1" : "#4f6956");
        track = Color.parseColor(transparent ? "#91aa9d" : dark ? "#3b5347" : "#dce6d6");
        paint.setTypeface(type);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public static Bitmap render(int width, int height, float density, float textScale, Typeface type, boolean dark,
                                boolean transparent, boolean hasToday, int food, int remaining,
                                int[] macros, int[] targets, int goal, String updated) {
        // The layout size is clamped to 110–900 units on each side, whatever the widget reports.
        int renderW = Math.max(110, Math.min(900, width));
        int renderH = Math.max(110, Math.min(900, height));
        // Honour the device density, but cap the bitmap at about 240,000 pixels.
        float requested = Math.max(1f, density);
        // Example: 300×200 at density 3 gives safe = sqrt(240000/60000) = 2, so factor 2 and a
        // 600×400 bitmap. At 900×900, safe ≈ 0.544 and the bitmap is 490×490, below 1:1 despite
        // the floor on density.
        float safe = (float) Math.sqrt(240000.0 / ((double) renderW * renderH));
        float factor = Math.min(requested, safe);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(renderW * factor)),
            Math.max(1, Math.round(renderH * factor)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling by the rounded bitmap size over the layout size lets all drawing use layout
        // units and still fill the bitmap exactly.
        canvas.scale(bitmap.getWidth() / (float) renderW, bitmap.getHeight() / (float) renderH);
        new WidgetRenderer(canvas, type, dark, transparent, textScale)
            .draw(renderW, renderH, hasToday, food, remaining, macros, targets, goal, updated);
        return bitmap;
    }

    /**
     * The size starts at scale×px and shrinks proportionally if the text is wider than maxW; 200
     * units wide at maxW 100 halves it. It then shrinks again if the line height exceeds
     * 1.2×scale×px. Because ascent is negative, subtracting (ascent+descent)/2 from y puts the
     * glyphs' middle on y.
     */
    private void text(String value, float x, float y, float px, float maxW, int color) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextSize(scale * px);
        float measured = paint.measureText(value);
        if (measured > maxW) paint.setTextSize(paint.getTextSize() * maxW / measured);
        // Cap the line height, then centre the text vertically on y.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float boundsHeight = scale * px * 1.2f;
        float measuredHeight = metrics.descent - metrics.ascent;
        if (measuredHeight > boundsHeight) paint.setTextSize(paint.getTextSize() * boundsHeight / measuredHeight);
        metrics = paint.getFontMetrics();
        canvas.drawText(value, x, y - ((metrics.ascent + metrics.descent) / 2f), paint);
    }

    private void ring(float cx, float cy, float size, boolean hasToday, int food, int goal, int protein, int proteinGoal) {
        // The stroke is at least 4 units, and the outer radius is inset by one stroke. The inner
        // ring sits 1.7 strokes further in.
        float stroke = Math.max(4f, size * 0.045f), radius = size / 2f - stroke;
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke); paint.setStrokeCap(Paint.Cap.ROUND);
        for (int ring = 0; ring < 2; ring++) {
            float ringRadius = radius - ring * stroke * 1.7f;
            paint.setColor(track); canvas.drawCircle(cx, cy, ringRadius, paint);
            paint.setColor(Color.parseColor(ring == 0 ? "#83bd9a" : "#57b3ce"));
            // The outer ring shows food against goal and the inner ring shows protein against
            // proteinGoal. Each fraction is clamped to 0–1, and a zero goal is treated as 1. The
            // arc starts at 12 o'clock, so food 1500 of goal 2000 sweeps 270°.
            float value = hasToday ? Math.min(1f, Math.max(0f, (ring == 0 ? food : protein) / (float) Math.max(1, ring == 0 ? goal : proteinGoal))) : 0f;
            canvas.drawArc(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius, -90f, 360f * value, false, paint);
        }
        text(hasToday ? String.valueOf(food) : "—", cx, cy - size * 0.065f, Math.min(32f, size * 0.26f), size * 0.62f, ink);
        text("food kcal", cx, cy + size * 0.18f, Math.min(13f, size * 0.115f), size * 0.64f, muted);
    }

    private void macros(float width, float y, float h, boolean hasToday, int[] values, int[] targets) {
        String[] labels = {"Protein", "Carbs", "Fat"};
        String[] colors = {"#57b3ce", "#d4a24e", "#dc9292"};
        // Three equal cells span the width minus 10 units on each side, and each label, value and
        // bar is centred in its cell. Values and targets need at least three entries.
        float cell = (width - 20f) / 3f;
        for (int index = 0; index < labels.length; index++) {
            float cx = 10f + cell * (index + .5f), lineWidth = Math.min(60f, cell - 12f);
            text(labels[index], cx, y + h * .18f, Math.min(12f, h * .24f), cell - 6f, muted);
            text(hasToday ? values[index] + " g" : "—", cx, y + h * .56f, Math.min(19f, h * .36f), cell - 6f, ink);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(3f);
            paint.setColor(track); canvas.drawLine(cx - lineWidth / 2f, y + h * .9f, cx + lineWidth / 2f, y + h * .9f, paint);
            // The track is always drawn. The coloured part is drawn only when progress is above
            // zero, and it grows from the bar's left end.
            float value = hasToday ? Math.min(1f, Math.max(0f, values[index] / (float) Math.max(1, targets[index]))) : 0f;
            if (value > 0f) {
                paint.setColor(Color.parseColor(colors[index]));
                canvas.drawLine(cx - lineWidth / 2f, y + h * .9f, cx - lineWidth / 2f + lineWidth * value, y + h * .9f, paint);
            }
        }
    }

    private void button(float cx, float cy, float width, float height) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.parseColor("#83bd9a"));
        // A corner radius of half the height makes the button a pill.
        canvas.drawRoundRect(cx - width / 2f, cy - height / 2f, cx + width / 2f, cy + height / 2f,
            height / 2f, height / 2f, paint);
        text("Log meal", cx, cy, Math.min(15f, height * .48f), width - 16f, Color.parseColor("#204833"));
    }

    private void draw(float width, float height, boolean hasToday, int food, int remaining,
                      int[] macros, int[] targets, int goal, String updated) {
        // Only transparent mode paints a translucent dark rounded panel. Otherwise the bitmap
        // background is left empty.
        if (transparent) {
            paint.setStyle(Paint.Style.FILL); paint.setColor(Color.parseColor("#C4101c16"));
            canvas.drawRoundRect(2f, 2f, width - 2f, height - 2f, 22f, 22f, paint);
        }
        // The headline shows the size of remaining, and the unit gives its sign. For example,
        // remaining -150 shows "150" and "kcal over".
        String headline = hasToday ? String.valueOf(Math.abs(remaining)) : "Open journal";
        String unit = hasToday ? (remaining >= 0 ? "kcal left" : "kcal over") : "Update today";
        String footer = hasToday ? "Updated " + updated : "Tap to update";
        // A short or small widget gets the compact layout with no ring; 200×180 is compact. A
        // narrow one (width under 230) stacks the ring above the text, as at 200×300. Anything
        // else, such as 300×200, puts the ring left of the text.
        if (height < 160f || (width < 230f && height < 190f)) {
            // After a 10-unit top and bottom margin, the height splits into 34% header, 36% macros
            // and 30% footer row. The footer text sits on the left and the button on the right.
            float inset = height - 20f, header = inset * .34f, macroHeight = inset * .36f, footerHeight = inset * .30f;
            text(headline + (hasToday ? " " + unit : ""), width / 2f, 10f + header * .30f, Math.min(18f, header * .42f), width - 24f, ink);
            text(hasToday ? food + " food kcal" : "Update today", width / 2f, 10f + header * .80f, Math.min(11f, header * .24f), width - 24f, muted);
            macros(width, 10f + header, macroHeight, hasToday, macros, targets);
            float center = 10f + header + macroHeight + footerHeight / 2f;
            text(footer, width * .28f, center, 10f, width * .50f - 12f, muted);
            button(width * .76f, center, width * .42f, Math.min(30f, footerHeight - 2f));
        } else if (width < 230f) {
            // contentHeight is what is left for the ring after margins, the macros, a 25-unit
            // headline row, a 19-unit footer row and a 30-unit button. At height 300, macroHeight
            // is min(48, 70) = 48 and contentHeight is 154.
            float macroHeight = Math.min(48f, (height - 20f) * .25f), contentHeight = height - 24f - macroHeight - 30f - 19f - 25f;
            float size = Math.min(width - 24f, contentHeight);
            ring(width / 2f, 10f + contentHeight / 2f, size, hasToday, food, goal, macros[0], targets[0]);
            float top = 10f + contentHeight;
            text(headline + (hasToday ? " " + unit : ""), width / 2f, top + 12.5f, 18f, width - 20f, ink);
            macros(width, top + 25f, macroHeight, hasToday, macros, targets);
            text(footer, width / 2f, top + 25f + macroHeight + 9.5f, 11f, width - 20f, muted);
            button(width / 2f, top + 25f + macroHeight + 19f + 15f, Math.min(144f, width - 24f), 30f);
        } else {
            // Example at 300×200: macroHeight is min(48, 45) = 45 and contentHeight is 131. The
            // ring size is min(129, 131, 150) = 129. The text column is 139 wide starting at 151,
            // with the macros along the bottom.
            float macroHeight = Math.min(48f, (height - 20f) * .25f), contentHeight = height - 24f - macroHeight;
            float size = Math.min(width * .43f, Math.min(contentHeight, 150f)), right = width - size - 32f;
            ring(10f + size / 2f, 10f + contentHeight / 2f, size, hasToday, food, goal, macros[0], targets[0]);
            float left = size + 22f;
            text(headline, left + right / 2f, 10f + contentHeight * .20f, Math.min(30f, contentHeight * .20f), right, ink);
            text(unit, left + right / 2f, 10f + contentHeight * .40f, Math.min(16f, contentHeight * .13f), right, ink);
            text(footer, left + right / 2f, 10f + contentHeight * .59f, Math.min(12f, contentHeight * .095f), right, muted);
            button(left + right / 2f, 10f + contentHeight * .83f, Math.min(136f, right), Math.min(34f, contentHeight * .29f));
            macros(width, height - 10f - macroHeight, macroHeight, hasToday, macros, targets);
        }
    }
}
