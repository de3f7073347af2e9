package io.dcloud.common.core.ui.keyboard;

import android.content.Context;
import android.widget.EditText;

/**
 * Stand-in for the host app framework's EditText subclass, which no registry here serves. It is a
 * plain {@link EditText}; setCustomInsertionActionModeCallback is TextView's own.
 */
public class DCEditText extends EditText {
    public DCEditText(Context context) {
        super(context);
    }
}
