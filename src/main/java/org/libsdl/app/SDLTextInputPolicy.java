/*
 * Adjusts an Android input type so the keyboard passes literal text. Only text-class types change,
 * and every text-class result also gets no-suggestions.
 */
package org.libsdl.app;

import android.text.InputType;

final class SDLTextInputPolicy {
    private SDLTextInputPolicy() {
    }

    // Strips capitalization and correction flags from text fields and disables suggestions.
    static int literal(int inputType) {
        if ((inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
            return inputType;
        }
        int textFlags = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        // Plain variations become FILTER. Others, such as password or email, keep their variation
        // and lose only the flags. Example: TEXT with CAP_SENTENCES and AUTO_CORRECT gives TEXT
        // with VARIATION_FILTER and NO_SUGGESTIONS.
        boolean plainText =
                variation == 0
                        || variation == InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
                        || variation == InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
        inputType = plainText
                ? (inputType & ~(InputType.TYPE_MASK_VARIATION | textFlags)) | InputType.TYPE_TEXT_VARIATION_FILTER
                : inputType & ~textFlags;
        return inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }
}
