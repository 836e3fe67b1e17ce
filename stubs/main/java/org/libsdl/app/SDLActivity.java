/*
 * Edits here end in GameText, a Java object a test reads, whereas SDL's own input connection hands
 * them to the native game.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.function.BooleanSupplier;

/**
 * Stand-in for SDL's Java layer (SDLActivity, its surface and its input connection), which no
 * registry serves and which drives the native game on a device. Here it only gives MainActivity an
 * Activity whose content is the game's surface view, tries to load the game's libraries and goes on
 * without them, and hands text input to GameText, a stand-in of the game's text field that a run
 * can read.
 */
public class SDLActivity extends Activity {
    protected static Surface mSurface;

    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError missing) {
                // A missing library is only logged here, unlike SDL's SDLActivity, which shows an
                // error dialog and finishes.
                Log.w("SDL", "lib" + library + ".so missing; going on without it");
            }
        }
        mSurface = new Surface(this);
        setContentView(mSurface);
    }

    /** Called by the game when one of its text fields takes input of this InputType. */
    public static void showTextInput(int inputType) {
        mSurface.inputType = inputType;
        mSurface.requestFocus();
        mSurface.getContext().getSystemService(InputMethodManager.class).restartInput(mSurface);
    }

    /** The game's surface; while the game takes text, the keyboard edits through it. */
    public static final class Surface extends SurfaceView {
        final GameText text = new GameText();
        int inputType = InputType.TYPE_NULL;

        Surface(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return inputType != InputType.TYPE_NULL;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo editor) {
            editor.inputType = SDLTextInputPolicy.literal(inputType);
            return new Connection(this);
        }
    }

    /** Sends each edit of its own copy of the text to the game as a delta. */
    static final class Connection extends BaseInputConnection {
        private final GameText game;

        Connection(Surface surface) {
            super(surface, true);
            game = surface.text;
        }

        private boolean edit(BooleanSupplier change) {
            Editable editable = getEditable();
            String before = editable.toString();
            int cursor = Selection.getSelectionEnd(editable);
            boolean result = change.getAsBoolean();
            SDLTextInputDelta.apply(before, cursor, editable.toString(), Selection.getSelectionEnd(editable), game);
            return result;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            return edit(() -> super.commitText(text, newCursorPosition));
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            return edit(() -> super.setComposingText(text, newCursorPosition));
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            return edit(() -> super.deleteSurroundingText(beforeLength, afterLength));
        }

        @Override
        public boolean setSelection(int start, int end) {
            return edit(() -> super.setSelection(start, end));
        }
    }

    /** Stand-in for the game's text field: its text and its cursor, in code points. */
    static final class GameText implements SDLTextInputDelta.Sink {
        final StringBuilder text = new StringBuilder();
        int cursor;

        @Override
        public void move(int columns) {
            cursor = Math.max(0, Math.min(text.codePointCount(0, text.length()), cursor + columns));
        }

        @Override
        public void backspace() {
            if (cursor > 0) {
                text.delete(text.offsetByCodePoints(0, cursor - 1), text.offsetByCodePoints(0, cursor));
                cursor--;
            }
        }

        @Override
        public void insert(String inserted) {
            text.insert(text.offsetByCodePoints(0, cursor), inserted);
            cursor += inserted.codePointCount(0, inserted.length());
        }
    }
}
