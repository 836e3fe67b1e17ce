/*
 * Starts MainActivity so that SDLActivity.mSurface exists, then acts as a keyboard through the
 * InputConnection the surface returns and reads the outcome from the surface's GameText; field
 * shows how the game's requested InputType is rewritten for the keyboard.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.renlarix.client.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A keyboard editing the game's text field through MainActivity's window. */
@RunWith(RobolectricTestRunner.class)
public class SDLTextInputTest {
    /** What a keyboard's editor is told when the game asks for this kind of field. */
    private static EditorInfo field(int inputType) {
        // Must come first: onCreateInputConnection reads the input type this call stores.
        SDLActivity.showTextInput(inputType);
        EditorInfo editor = new EditorInfo();
        SDLActivity.mSurface.onCreateInputConnection(editor);
        return editor;
    }

    @Test
    public void typedEditsReachTheGamesField() {
        Robolectric.setupActivity(MainActivity.class);
        SDLActivity.showTextInput(InputType.TYPE_CLASS_TEXT);
        InputConnection keyboard = SDLActivity.mSurface.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("cat", 1);
        keyboard.setSelection(2, 2);
        // setSelection(2, 2) put the cursor between a and t, so r goes in there: cart, with the
        // cursor at 3.
        keyboard.setComposingText("r", 1);
        keyboard.finishComposingText();
        assertEquals("cart", SDLActivity.mSurface.text.text.toString());
        assertEquals(3, SDLActivity.mSurface.text.cursor);
        // Removes the one character before the cursor, the r: cat, with the cursor at 2.
        keyboard.deleteSurroundingText(1, 0);
        assertEquals("cat", SDLActivity.mSurface.text.text.toString());
        assertEquals(2, SDLActivity.mSurface.text.cursor);
    }

    @Test
    public void textFieldsGetNoSuggestionsOrCapitalsAndOtherFieldsKeepTheirKind() {
        Robolectric.setupActivity(MainActivity.class);
        // The capital and autocorrect flags are dropped, and the filter variation and the
        // no-suggestions flag are added.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT).inputType);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_WORDS).inputType);
        // A number field passes through unchanged.
        assertEquals(InputType.TYPE_CLASS_NUMBER, field(InputType.TYPE_CLASS_NUMBER).inputType);
    }
}
