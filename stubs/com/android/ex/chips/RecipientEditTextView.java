// Stand-in for the com.android.ex.chips library: the one served lacks members that the app calls.
// Called members only.
package com.android.ex.chips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A comma-separated recipients field whose committed entries become chips. The text after the
 * last chip is committed by a comma, by commitDefault, by append, or by picking a suggestion; each
 * of its comma-separated entries becomes a chip over "entry, ", valid as the field's Validator
 * says. Invalid entries make no chip when invalid chip creation is off, and none beyond the
 * maximum is made: such entries are dropped from the text.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView {
    private static final String SEPARATOR = ", ";

    private int maxChips = Integer.MAX_VALUE;
    private boolean dismissDropDownOnItemSelected;
    private boolean invalidChipCreationEnabled = true;
    private boolean committing;

    public RecipientEditTextView(Context context) {
        this(context, null);
    }

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!committing && s.subSequence(pendingStart(s), s.length()).toString().trim().endsWith(","))
                    commitPending();
            }
        });
    }

    public void setMaxChips(int maxChips) {
        this.maxChips = maxChips;
    }

    public void dismissDropDownOnItemSelected(boolean dismiss) {
        dismissDropDownOnItemSelected = dismiss;
    }

    /** Chips are never turned back into text here, whatever this says. */
    public void enableChipEditing(boolean enable) {
    }

    public void enableInvalidChipCreation(boolean enable) {
        invalidChipCreationEnabled = enable;
    }

    /** The chips in text order. */
    public DrawableRecipientChip[] getRecipients() {
        final Spanned text = getText();
        DrawableRecipientChip[] chips = text.getSpans(0, text.length(), DrawableRecipientChip.class);
        Arrays.sort(chips, Comparator.comparingInt(text::getSpanStart));
        return chips;
    }

    /** Commits the text after the last chip; true when that made a chip. */
    public boolean commitDefault() {
        return commitPending();
    }

    /** Entries are validated as they become chips, so the text is not validated again. */
    @Override
    public void performValidation() {
    }

    @Override
    public void append(CharSequence text, int start, int end) {
        super.append(text, start, end);
        if (!committing)
            commitPending();
    }

    @Override
    protected void replaceText(CharSequence text) {
        super.replaceText(text);
        commitPending();
        if (dismissDropDownOnItemSelected)
            dismissDropDown();
    }

    private int pendingStart(Spanned text) {
        int start = 0;
        for (DrawableRecipientChip chip : text.getSpans(0, text.length(), DrawableRecipientChip.class))
            start = Math.max(start, text.getSpanEnd(chip));
        return start;
    }

    private boolean commitPending() {
        Editable text = getText();
        int start = pendingStart(text);
        String[] entries = text.subSequence(start, text.length()).toString().split(",");
        boolean made = false;
        committing = true;
        try {
            text.delete(start, text.length());
            for (String entry : entries) {
                String destination = entry.trim();
                if (destination.isEmpty())
                    continue;
                boolean valid = getValidator() == null || getValidator().isValid(destination);
                if ((!valid && !invalidChipCreationEnabled) || getRecipients().length >= maxChips)
                    continue;
                int chipStart = text.length();
                text.append(destination).append(SEPARATOR);
                text.setSpan(new Chip(new RecipientEntry(null, destination, valid)), chipStart, text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                made = true;
            }
        } finally {
            committing = false;
        }
        return made;
    }

    /** Draws its recipient as a rounded label, grey when valid and red when not. */
    private static class Chip extends ReplacementSpan implements DrawableRecipientChip {
        private static final int PADDING = 12;
        private final RecipientEntry entry;

        Chip(RecipientEntry entry) {
            this.entry = entry;
        }

        @Override
        public RecipientEntry getEntry() {
            return entry;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return (int) paint.measureText(entry.getDestination()) + 3 * PADDING;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            int color = paint.getColor();
            float width = paint.measureText(entry.getDestination()) + 2 * PADDING;
            paint.setColor(entry.isValid() ? 0xFFE0E0E0 : 0xFFFFCDD2);
            canvas.drawRoundRect(new RectF(x, top, x + width, bottom), PADDING, PADDING, paint);
            paint.setColor(0xFF212121);
            canvas.drawText(entry.getDestination(), x + PADDING, y, paint);
            paint.setColor(color);
        }
    }
}
