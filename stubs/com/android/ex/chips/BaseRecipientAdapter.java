// Stand-in for the com.android.ex.chips library: the one served lacks members that the app calls.
// Called members only.
package com.android.ex.chips;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Suggests phone numbers from the contacts provider whose number or name contains the typed text.
 * Without contacts, or without the permission to read them, it suggests nothing.
 */
public class BaseRecipientAdapter extends BaseAdapter implements Filterable {
    public static final int QUERY_TYPE_PHONE = 1;

    private final Context context;
    private boolean showMobileOnly;
    private List<RecipientEntry> entries = Collections.emptyList();

    /**
     * queryType is ignored, and this stub always searches phone numbers. The library's adapter
     * instead uses the query type to choose between phone and email lookups.
     */
    public BaseRecipientAdapter(int queryType, Context context) {
        this.context = context;
    }

    public void setShowMobileOnly(boolean showMobileOnly) {
        this.showMobileOnly = showMobileOnly;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
        RecipientEntry entry = getItem(position);
        view.setText(entry.getDisplayName() + " " + entry.getDestination());
        return view;
    }

    private List<RecipientEntry> query(CharSequence constraint) {
        List<RecipientEntry> result = new ArrayList<>();
        String like = "%" + constraint + "%";
        String selection = "(" + Phone.NUMBER + " LIKE ? OR " + Phone.DISPLAY_NAME + " LIKE ?)";
        String[] args = showMobileOnly
                ? new String[] {like, like, String.valueOf(Phone.TYPE_MOBILE)} : new String[] {like, like};
        if (showMobileOnly)
            selection += " AND " + Phone.TYPE + " = ?";
        try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[] {Phone.DISPLAY_NAME, Phone.NUMBER}, selection, args, Phone.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext())
                result.add(new RecipientEntry(cursor.getString(0), cursor.getString(1), true));
        } catch (SecurityException | IllegalArgumentException e) {
            // No permission to read the contacts, or no contacts provider: no suggestions.
        }
        return result;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<RecipientEntry> found = constraint == null || constraint.length() == 0
                        ? Collections.<RecipientEntry>emptyList() : query(constraint);
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                entries = (List<RecipientEntry>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((RecipientEntry) resultValue).getDestination();
            }
        };
    }
}
