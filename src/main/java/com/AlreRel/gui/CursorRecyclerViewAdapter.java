package com.AlreRel.gui;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

/**
 * Abstract RecyclerView.Adapter that wraps a Cursor of items.
 * Useful for connecting a recyclerView against messages list.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
  private final Cursor iCursor;
  private final int iRowIdColumnIndex;
  private boolean iInvalidated = false;
  
  /**
   * Construct an instance with a Cursor of items.
   * @param aCursor Cursor of items retrieved from the database (cannot be null)
   */
  protected CursorRecyclerViewAdapter(@NonNull Cursor aCursor)
  {
    iCursor = aCursor;
    // Throws IllegalArgumentException if the cursor has no _id column, which the stable ids depend
    // on.
    iRowIdColumnIndex = iCursor.getColumnIndexOrThrow(BaseColumns._ID);
    iCursor.registerDataSetObserver(new NotifyingDataSetObserver());
    // Stable ids come from the _id column read in getItemId.
    setHasStableIds(true);
  }



  /**
   * Bind the Cursor item at the given position to the ViewHolder.  Implementing classes should
   * use this instead of onBindViewHolder(ViewHolder, int).
   *
   * @param aHolder ViewHolder
   * @param aCursor Cursor item to bind to the ViewHolder (should not be null)
   */
  protected abstract void onBindViewHolder(VH aHolder, @NonNull Cursor aCursor);



  /**
   * Bind the Cursor item at the current position to the ViewHolder (not intended
   * to be overridden, only here to ensure people override the new onBindViewHolder(ViewHolder, Cursor)).
   * @param aHolder ViewHolder
   * @param aPosition Position in Cursor (note that this may be different than the ViewHolder position!)
   */
  @Override
  final public void onBindViewHolder(VH aHolder, int aPosition)
  {
    if (iInvalidated)
    {
      throw new IllegalStateException("this should only be called when the cursor is valid");
    }
    if (!iCursor.moveToPosition(aPosition))
    {
      throw new IllegalStateException("couldn't move cursor to position " + aPosition);
    }
    onBindViewHolder(aHolder, iCursor);
  }



  /**
   * @inheritDoc
   */
  @Override
  public int getItemCount()
  {
    return iInvalidated ? 0 : iCursor.getCount();
  }



  /**
   * @inheritDoc
   */
  @Override
  public long getItemId(int aPosition)
  {
    // Moves the shared cursor. Returns 0 when the cursor is invalidated or the position is out of
    // range.
    return iInvalidated || !iCursor.moveToPosition(aPosition)
        ? 0 : iCursor.getLong(iRowIdColumnIndex);
  }




  private class NotifyingDataSetObserver extends DataSetObserver
  {
    @Override
    public void onChanged()
    {
      super.onChanged();
      // Cleared again when the cursor reports new data, e.g. after a requery.
      iInvalidated = false;
      notifyDataSetChanged();
    }



    @Override
    public void onInvalidated()
    {
      super.onInvalidated();
      iInvalidated = true;
      notifyDataSetChanged();
    }
  }
}
