import javax.microedition.lcdui.Font;

/**
 * Breaks a text into lines that fit the view's width. Lines are joined by '|'; '\n' starts a
 * new line, and a leading '@' (a heading line) is kept on the first piece of its line.
 */
public final class TextWrap {

    public static final void wrap(StringBuffer text, Font font, StringBuffer out) {
        // Lines are kept 8 pixels narrower than the viewport.
        int width = Engine.viewport[2] - 8;
        String s = text.toString();
        int start = 0;
        // <= lets a text ending in '\n' give a last empty line; an empty text writes nothing.
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0)
                end = s.length();
            if (start > 0)
                out.append('|');
            // the width of the line so far; -1 while it is empty
            int lineWidth = -1;
            int word = start;
            while (word < end) {
                int next = s.indexOf(' ', word);
                // A space beyond this line's '\n' belongs to the next line.
                if (next < 0 || next > end)
                    next = end;
                String piece = s.substring(word, next);
                int pieceWidth = font.stringWidth(piece);
                // A word that does not fit starts a new line; a word wider than the width is still
                // written whole.
                if (lineWidth >= 0 && lineWidth + font.charWidth(' ') + pieceWidth > width) {
                    out.append('|');
                    lineWidth = -1;
                } else if (lineWidth >= 0) {
                    out.append(' ');
                    lineWidth += font.charWidth(' ');
                }
                // Empty pieces from leading spaces leave the line empty, so those spaces are
                // dropped; double spaces inside a line are kept.
                if (lineWidth >= 0 || piece.length() > 0)
                    lineWidth = Math.max(lineWidth, 0) + pieceWidth;
                out.append(piece);
                // Skips the space; at the line's end this passes end and stops the loop.
                word = next + 1;
            }
            start = end + 1;
        }
    }
}
