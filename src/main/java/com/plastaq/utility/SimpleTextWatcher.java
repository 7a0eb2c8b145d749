package com.plastaq.utility;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher whose methods do nothing, so callers override only the one they need.
 */
public class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
