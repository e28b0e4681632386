package com.torrotix.ds.client;

/**
 * Formats help text for the console.
 */
public final class HelpUtil {

    static final String INDENT = "      ";

    /**
     * Appends the text wrapped at word boundaries so no line passes the given width. The first
     * line continues the builder's current line, which already holds indent characters; each
     * further line starts with indent spaces. No line separator is added at the end.
     */
    public static void manageLineWrapping(StringBuilder sb, String text, int indent, int columns) {
        // Lines end with the platform separator.
        String LS = System.getProperty("line.separator");
        int position = indent;
        boolean lineHasWord = false;
        // Trimming first keeps a leading empty token out of the split; empty text appends nothing
        // visible.
        for (String word : text.trim().split("\\s+")) {
            // A break only happens once the line has a word, so a word longer than the width still
            // goes out alone on its line. With indent 9 and columns 20, "abc" reaches 12 and
            // "defghij" fits exactly at 20.
            if (lineHasWord && position + 1 + word.length() > columns) {
                sb.append(LS);
                for (int i = 0; i < indent; i++) {
                    sb.append(' ');
                }
                position = indent;
                lineHasWord = false;
            }
            if (lineHasWord) {
                sb.append(' ');
                position++;
            }
            sb.append(word);
            position += word.length();
            lineHasWord = true;
        }
    }

    /**
     * Appends the description wrapped under a deeper indent on the lines below an entry of the
     * option and flag lists, and a line separator after it, so a blank line follows the entry.
     */
    static void appendDescription(StringBuilder sb, String description) {
        String LS = System.getProperty("line.separator");
        if (description != null && description.trim().length() > 0) {
            // Nine spaces: the six of INDENT plus three.
            String indent = INDENT + "   ";
            sb.append(LS).append(indent);
            manageLineWrapping(sb, description, indent.length(), new ConsoleSize().getColumns());
        }
        // Appended even without a description, so the entry line is always ended.
        sb.append(LS);
    }

    private HelpUtil() {
        super();
    }
}
