/*
 * Reports text edits as an Editable, plus a separate clear action.
 */
package com.alnora.training.service.interf;

import android.text.Editable;

public interface TextInputListener {
    public void onTextChanged(Editable s);
    public void onClear();
}
