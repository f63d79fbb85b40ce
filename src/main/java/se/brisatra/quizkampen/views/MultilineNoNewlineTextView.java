/*
 * An EditText that wraps over many lines but keeps the text as one paragraph. The multi-line input
 * type allows wrapping, and the editor is asked to show Done. A hardware Enter runs the Done
 * action, and onTextChanged turns any line break that still gets in into a space.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * A text field that wraps over several lines but takes no line breaks: Enter does the editor
 * action (Done) and pasted line breaks become spaces.
 */
public class MultilineNoNewlineTextView extends EditText {

    public MultilineNoNewlineTextView(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setHorizontallyScrolling(false);
        setMaxLines(Integer.MAX_VALUE);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Shows the Done action instead of a new-line key.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
        return connection;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Consuming Enter keeps a line break from being typed.
            onEditorAction(EditorInfo.IME_ACTION_DONE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        String s = text.toString();
        if (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            int selection = getSelectionStart();
            // setText calls onTextChanged again, but the new text has no breaks, so it stops
            // there. For example, "a\nb" becomes "a b". Each break is swapped for one space, so
            // the length is the same and the old cursor still fits; the clamp covers a selection
            // start of -1.
            setText(s.replace('\n', ' ').replace('\r', ' '));
            setSelection(Math.min(Math.max(selection, 0), length()));
        }
    }
}
