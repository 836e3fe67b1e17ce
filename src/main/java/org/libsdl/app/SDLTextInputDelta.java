/*
 * Turns a whole-text replacement in an edit field into cursor moves, backspaces and one insertion,
 * for a consumer that only accepts those key actions. apply strips the common prefix and suffix by
 * code point, deletes the old middle and inserts the new one.
 */
package org.libsdl.app;

final class SDLTextInputDelta {
    interface Sink {
        void move(int columns);

        void backspace();

        void insert(String text);
    }

    /**
     * Cursors are char offsets; moves count code points. Example: old "cat" with cursor 3, new
     * "cart" with cursor 4. Prefix 2, suffix "t", so move(-1), no backspace, insert "r", move(1).
     */
    static void apply(String oldText, int oldCursor, String newText, int newCursor, Sink sink) {
        int prefix = 0;
        while (prefix < oldText.length()
                && prefix < newText.length()
                && oldText.codePointAt(prefix) == newText.codePointAt(prefix)) {
            prefix += Character.charCount(oldText.codePointAt(prefix));
        }

        int oldSuffix = oldText.length();
        int newSuffix = newText.length();
        // Bounded by prefix so prefix and suffix never overlap. In "aa" to "aaa" the suffix stops
        // at the prefix, and "a" is inserted.
        while (oldSuffix > prefix
                && newSuffix > prefix
                && oldText.codePointBefore(oldSuffix) == newText.codePointBefore(newSuffix)) {
            oldSuffix -= Character.charCount(oldText.codePointBefore(oldSuffix));
            newSuffix -= Character.charCount(newText.codePointBefore(newSuffix));
        }

        // Goes from the old cursor to the end of the changed span, so the backspaces that follow
        // delete exactly that span.
        sink.move(oldText.codePointCount(0, oldSuffix) - oldText.codePointCount(0, oldCursor));
        for (int index = prefix; index < oldSuffix; index += Character.charCount(oldText.codePointAt(index))) {
            sink.backspace();
        }
        if (newSuffix > prefix) {
            sink.insert(newText.substring(prefix, newSuffix));
        }
        sink.move(newText.codePointCount(0, newCursor) - newText.codePointCount(0, newSuffix));
    }
}
