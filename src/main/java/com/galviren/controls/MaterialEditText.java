package com.galviren.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText with an optional character limit. The limit does not block typing: while the text is
 * longer, the field shows the count against the limit ("7/6") as its error.
 */
public class MaterialEditText extends EditText {

    // 0 means no limit. It is also 0 while the super constructor sets the initial text.
    private int maxCharacters;
    private boolean errorContador;

    public MaterialEditText(Context context) {
        super(context);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxCharacters(int max) {
        maxCharacters = max;
        revisarCaracteres(getText());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        revisarCaracteres(text);
    }

    // Clears only the count error it set itself, never an error set by the screen.
    private void revisarCaracteres(CharSequence text) {
        if (maxCharacters > 0 && text != null && text.length() > maxCharacters) {
            setError(text.length() + "/" + maxCharacters);
            errorContador = true;
        } else if (errorContador) {
            setError(null);
            errorContador = false;
        }
    }
}
