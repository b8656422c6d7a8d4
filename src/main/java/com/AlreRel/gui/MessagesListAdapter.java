/*
 * RecyclerView adapter that shows a list of messages, one row each, with the text, a tinted status
 * icon, and the sending date and time in the device's formats. Clicks and long presses on a row
 * are turned into message ids and forwarded to a listener. Listeners are attached when a row view
 * enters the window and removed when it leaves.
 */
package com.AlreRel.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.MessageInTime.R;
import com.AlreRel.engine.Message;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class MessagesListAdapter extends RecyclerView.Adapter<MessagesListAdapter.ViewHolder>
{

    public interface OnMessageClickListener
    {
        void onMessageItemClicked(long aMessageId);
        void onMessageMenuRequested(long aMessageId);
    }
    /**
     * Held by reference as passed in; the count, rows and ids all read it directly.
     */
    private final List<Message> iMessages;

    private final OnMessageClickListener iMessageClickListener;

    public MessagesListAdapter(@NonNull List<Message> aMessages, @NonNull OnMessageClickListener aMessageClickListener)
    {
        iMessages = aMessages;
        iMessageClickListener = aMessageClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup aParent, int viewType)
    {
        final View itemView = LayoutInflater.from(aParent.getContext()).inflate(R.layout.activity_messages_item, aParent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder aHolder, int position)
    {
        final Message message = iMessages.get(position);
        aHolder.iTextView.setText(message.getMsgText());
        applyStatusDrawable(aHolder.iStatusImageView, message.getSendingStatus());
        final Date sendingDate = message.getSendingDate();
	    // Date and time are formatted separately with the holder's cached formats, then joined
	    // with three spaces.
	    final String date = aHolder.iDateFormat.format(sendingDate);
	    final String time = aHolder.iTimeFormat.format(sendingDate);
	    aHolder.iSendDateView.setText(String.format("%s   %s", date, time));
    }

    @Override
    public int getItemCount()
    {
        return iMessages.size();
    }

    @Override
    public long getItemId(int position)
    {
        // Ids come from the message itself; the click handlers use this to turn a position into
        // the id they pass on.
        return iMessages.get(position).getId();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull final ViewHolder aHolder)
    {
        super.onViewAttachedToWindow(aHolder);
        aHolder.itemView.setOnClickListener(itemView -> {
            // The position is read at click time, not when the listener is attached, so the id
            // follows the row's current place in the list.
            final int itemPosition = aHolder.getAdapterPosition();
            final long messageId = getItemId(itemPosition);
            iMessageClickListener.onMessageItemClicked(messageId);
        });
        aHolder.itemView.setOnLongClickListener(itemView -> {
            final int itemPosition = aHolder.getAdapterPosition();
            final long messageId = getItemId(itemPosition);
            iMessageClickListener.onMessageMenuRequested(messageId);
            // Returning true consumes the long press, so it is not also delivered as a click.
            return true;
        });
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull final ViewHolder aHolder)
    {
        aHolder.itemView.setOnClickListener(null);
        aHolder.itemView.setOnLongClickListener(null);
        super.onViewDetachedFromWindow(aHolder);
    }

    @DrawableRes
    private int getStatusDrawableResource(int aSendingStatus)
    {
        // Any status outside the six cases below leaves the result at 0.
        int imgResource = 0;
        switch (aSendingStatus)
        {
            case Message.STATE_SCHEDULED:
            {
                imgResource = R.drawable.ic_message_state_scheduled_black_32dp;
                break;
            }

            case Message.STATE_DISABLED:
            {
                imgResource = R.drawable.ic_message_state_disabled_black_32dp;
                break;
            }

            case Message.STATE_SENDING_FAILED:
            {
                imgResource = R.drawable.ic_message_state_sending_failed_black_32dp;
                break;
            }

            case Message.STATE_FINISHED:
            {
                imgResource = R.drawable.ic_message_state_sending_succeeded_black_32dp;
                break;
            }

            case Message.STATE_VALID_PERIOD_FAILED:
            {
                imgResource = R.drawable.ic_message_state_valid_period_failed_black_32dp;
                break;
            }

            case Message.STATE_SENDING_IN_PROGRESS:
            {
                imgResource = R.drawable.ic_message_state_in_progress_black_32dp;
                break;
            }
        }
        return imgResource;
    }

    private ColorStateList getStatusTintColor(@NonNull Context aContext, int aSendingStatus)
    {
        @ColorRes final int colorRes;
        // Only failed sending uses the failure colour; every other status, including a
        // valid-period failure, gets the primary colour.
        if (aSendingStatus == Message.STATE_SENDING_FAILED)
        {
            colorRes = R.color.colorFailure;
        }
        else
        {
            colorRes = R.color.colorPrimary;
        }
        return ResourcesCompat.getColorStateList(aContext.getResources(), colorRes, aContext.getTheme());
    }

    private void applyStatusDrawable(@NonNull ImageView aImageView, int aSendingStatus)
    {
        @DrawableRes final int drawableId = getStatusDrawableResource(aSendingStatus);
        Drawable drawable = ResourcesCompat.getDrawable(aImageView.getResources(), drawableId, aImageView.getContext().getTheme());
        assert drawable != null;
        // Wrapped so the tint list can be applied through DrawableCompat.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, getStatusTintColor(aImageView.getContext(), aSendingStatus));
        aImageView.setImageDrawable(drawable);
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Left non-private so the binding class in this package can assign and clear these fields.
         */
        @BindView (R.id.message_date)
        TextView iSendDateView;
        @BindView (R.id.message_status)
        ImageView iStatusImageView;
        @BindView (R.id.message_text)
        TextView iTextView;
	    private final DateFormat iDateFormat;
	    private final DateFormat iTimeFormat;

	    public ViewHolder(View aItemView)
        {
            super(aItemView);
            ButterKnife.bind(this, aItemView);

            // These follow the device's date and time settings, and are created once per holder
            // rather than on each bind.
            iDateFormat = android.text.format.DateFormat.getDateFormat(aItemView.getContext());
            iTimeFormat = android.text.format.DateFormat.getTimeFormat(aItemView.getContext());
        }
    }
}
