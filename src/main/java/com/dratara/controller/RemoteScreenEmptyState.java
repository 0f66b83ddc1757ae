/*
 * Wraps text into lines that fit a padded area, capped at 64 lines and 4096 characters, and ends
 * the last line with an ellipsis when anything is cut. draw calls layout with the graphics' font
 * and render context. It then paints the lines centred horizontally and vertically on a clipped
 * copy of the graphics.
 */
package com.dratara.controller;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Lays out and draws bounded, centred informational text on the remote screen. */
final class RemoteScreenEmptyState {
    private static final int MAX_CHARACTERS = 4096;
    private static final int MAX_LINES = 64;

    private RemoteScreenEmptyState() {
    }

    record Layout(List<TextLayout> lines, Rectangle area, float lineHeight, boolean truncated) {
        Layout {
            lines = List.copyOf(lines);
            area = new Rectangle(area);
        }

        @Override public Rectangle area() { return new Rectangle(area); }
    }

    static Layout layout(String text, Font font, FontRenderContext context, int width, int height) {
        // Padding is an eighth of each side, capped at 20 and 16: a 100 by 100 area gets 12 on
        // every side, and a 400 by 400 area gets 20 and 16.
        int horizontalPadding = Math.min(20, Math.max(0, width / 8));
        int verticalPadding = Math.min(16, Math.max(0, height / 8));
        Rectangle area = new Rectangle(horizontalPadding, verticalPadding,
                Math.max(0, width - horizontalPadding * 2), Math.max(0, height - verticalPadding * 2));
        float lineHeight = font.getLineMetrics("Ag", context).getHeight();
        String source = text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
        // For example, an area 76 high with 15-pixel lines fits 5 lines.
        int availableLines = Math.min(MAX_LINES, (int) Math.floor(area.height / lineHeight));
        // With no room to draw, truncated reports whether any text was lost.
        if (source.isEmpty() || area.width <= 0 || availableLines <= 0) {
            return new Layout(List.of(), area, lineHeight, !source.isEmpty());
        }
        boolean truncated = source.length() > MAX_CHARACTERS;
        if (truncated) {
            int end = MAX_CHARACTERS;
            // Steps back one char so the cut does not split a surrogate pair.
            if (Character.isHighSurrogate(source.charAt(end - 1))) end--;
            source = source.substring(0, end);
        }

        List<String> lines = new ArrayList<>();
        int start = 0;
        while (start < source.length() && lines.size() < availableLines) {
            int lineEnd = source.indexOf('\n', start);
            if (lineEnd < 0) lineEnd = source.length();
            // An empty paragraph becomes a single space, since TextLayout rejects an empty string,
            // and its newline is consumed.
            if (lineEnd == start) {
                lines.add(" ");
                start++;
                continue;
            }

            String paragraph = source.substring(start, lineEnd);
            AttributedString attributedText = new AttributedString(paragraph);
            attributedText.addAttribute(TextAttribute.FONT, font);
            LineBreakMeasurer measurer = new LineBreakMeasurer(attributedText.getIterator(), context);
            while (measurer.getPosition() < paragraph.length() && lines.size() < availableLines) {
                int before = measurer.getPosition();
                measurer.nextLayout(area.width);
                int after = measurer.getPosition();
                // Stops if the measurer makes no progress, so the loop cannot spin forever.
                if (after <= before) break;
                lines.add(paragraph.substring(before, after));
            }
            // The newline is skipped only when the whole paragraph fitted; otherwise start stays
            // inside the paragraph and the leftover marks truncation below.
            start += measurer.getPosition();
            if (start == lineEnd && lineEnd < source.length()) start++;
        }

        if (start < source.length()) truncated = true;
        if (truncated && !lines.isEmpty()) {
            int last = lines.size() - 1;
            String visible = lines.get(last).stripTrailing();
            BreakIterator boundaries = BreakIterator.getCharacterInstance(Locale.ROOT);
            boundaries.setText(visible);
            int end = visible.length();
            // Removes whole characters, by BreakIterator boundaries, from the end until the text
            // plus an ellipsis fits; if even the ellipsis alone is too wide, the line becomes a
            // space.
            while (end > 0) {
                String candidate = visible.substring(0, end) + "\u2026";
                if (new TextLayout(candidate, font, context).getAdvance() <= area.width) break;
                end = boundaries.preceding(end);
            }
            lines.set(last, new TextLayout("\u2026", font, context).getAdvance() <= area.width
                    ? visible.substring(0, Math.max(0, end)) + "\u2026" : " ");
        }

        List<TextLayout> ready = new ArrayList<>(lines.size());
        for (String line : lines) ready.add(new TextLayout(line, font, context));
        return new Layout(ready, area, lineHeight, truncated);
    }

    static void draw(Graphics2D graphics, String text, int width, int height) {
        Layout result = layout(text, graphics.getFont(), graphics.getFontRenderContext(), width, height);
        // Drawing on a copy keeps the clip from leaking into the caller's graphics.
        Graphics2D painter = (Graphics2D) graphics.create();
        try {
            Rectangle area = result.area();
            painter.clip(area);
            // Centres the block vertically; layout never returns more lines than fit in the area,
            // so the offset is not negative.
            float y = area.y + Math.max(0, (area.height - result.lines().size() * result.lineHeight()) / 2f);
            for (TextLayout line : result.lines()) {
                float x = area.x + Math.max(0, (area.width - line.getAdvance()) / 2f);
                line.draw(painter, x, y + line.getAscent());
                y += result.lineHeight();
            }
        } finally { painter.dispose(); }
    }
}
