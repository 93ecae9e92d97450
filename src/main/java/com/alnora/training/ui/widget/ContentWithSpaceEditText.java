package com.alnora.training.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 分组显示的输入框：输入内容每5个字符用空格隔开（如25位激活码显示为5组）。
 * <p>
 * Spaces typed by the user are dropped and the separators are put back after every change; the
 * cursor keeps its place among the real characters.
 */
public class ContentWithSpaceEditText extends EditText {

    /** 每组字符数 */
    private static final int GROUP_SIZE = 5;
    private static final char SEPARATOR = ' ';

    private boolean formatting;

    public ContentWithSpaceEditText(Context context) {
        super(context);
        init();
    }

    public ContentWithSpaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContentWithSpaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                formatting = true;
                format(s);
                formatting = false;
            }
        });
    }

    private void format(Editable s) {
        String current = s.toString();
        int cursor = getSelectionEnd();
        if (cursor < 0 || cursor > current.length()) {
            cursor = current.length();
        }
        // Number of real characters in front of the cursor.
        int charsBeforeCursor = 0;
        for (int i = 0; i < cursor; i++) {
            if (current.charAt(i) != SEPARATOR) {
                charsBeforeCursor++;
            }
        }

        String raw = removeSeparators(current);
        StringBuilder formatted = new StringBuilder(raw.length() + raw.length() / GROUP_SIZE);
        int newCursor = 0;
        for (int i = 0; i < raw.length(); i++) {
            if (i > 0 && i % GROUP_SIZE == 0) {
                formatted.append(SEPARATOR);
            }
            formatted.append(raw.charAt(i));
            if (i + 1 == charsBeforeCursor) {
                newCursor = formatted.length();
            }
        }
        if (formatted.toString().equals(current)) {
            return;
        }
        s.replace(0, s.length(), formatted);
        setSelection(Math.min(newCursor, s.length()));
    }

    private static String removeSeparators(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != SEPARATOR) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 去掉分隔空格后的内容
     */
    public String getTextWithoutSplit() {
        return removeSeparators(getText().toString());
    }
}
