/*
 * Replaces the text of the design library's character counter with an SMS count: after each base
 * counter update it finds the counter and message views by id, asks SmsMessage.calculateLength
 * about the current text and writes "remaining/parts". The class sits in the support library's
 * package because the method it overrides has package access.
 */
package android.support.design.widget;

import android.content.Context;
import android.telephony.SmsMessage;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.MessageInTime.R;

import java.util.Locale;

public class MessageCounterTextInputLayout extends TextInputLayout {

    private TextView iMessageCounterTextView;
    private EditText iMessageEditText;

    public MessageCounterTextInputLayout(Context context) {
        super(context);
    }

    public MessageCounterTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageCounterTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The base update runs first, so its text is then overwritten with the SMS figures. The
     * counter is made invisible, which keeps its layout space, when the length cannot be
     * calculated.
     */
    @Override
    void updateCounter(int length) {
        super.updateCounter(length);

        initView();
        if (iMessageCounterTextView != null && iMessageEditText != null) {
            boolean lengthCalculated = updateSmsLengthSafely();
            iMessageCounterTextView.setVisibility(lengthCalculated ? View.VISIBLE:View.INVISIBLE);
        }

    }

    /**
     * Retries the lookup on every call until both views are found, so a call that comes before
     * they exist just skips the SMS update.
     */
    private void initView() {
        if (iMessageCounterTextView == null || iMessageEditText==null) {
            iMessageCounterTextView = findViewById(R.id.textinput_counter);
            iMessageEditText = findViewById(R.id.message_text_edt);
        }
    }

    /**
     * calculateLength returns {messages needed, code units used, code units left in the current
     * message, code unit size}, and the counter shows left/messages: ten plain characters give
     * "150/1". Returns false only when the platform throws SecurityException.
     */
    private boolean updateSmsLengthSafely() {

        try {
            int[] result = SmsMessage.calculateLength(iMessageEditText.getText(), false);
            String countOfChars = String.format(Locale.ENGLISH, "%d/%d",
                    result[2],
                    result[0]);
            iMessageCounterTextView.setText(countOfChars);
        } catch (SecurityException e) {
            return false;
        }
        return true;
    }
}
