/*
 * Writes MessageActivity.ViewState into an Android Parcel and rebuilds it from one, so Parceler
 * can wrap the state for a Bundle. Writing and reading use the same field order, so the two lists
 * must always change together. Each instance is written in full once per IdentityCollection; a
 * repeat writes only its integer identity, and reading resolves that identity back to the same
 * object.
 */
package com.AlreRel.gui;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MessageActivity$ViewState$$Parcelable implements Parcelable, ParcelWrapper<MessageActivity.ViewState> {

  private MessageActivity.ViewState iViewState;

  public static final Parcelable.Creator<MessageActivity$ViewState$$Parcelable> CREATOR = new Creator<MessageActivity$ViewState$$Parcelable>() {
    @Override
    public MessageActivity$ViewState$$Parcelable createFromParcel(Parcel parcel) {
      return new MessageActivity$ViewState$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public MessageActivity$ViewState$$Parcelable[] newArray(int size) {
      return new MessageActivity$ViewState$$Parcelable[size];
    }
  };

  public MessageActivity$ViewState$$Parcelable(MessageActivity.ViewState viewState) {
    iViewState = viewState;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(iViewState, parcel, flags, new IdentityCollection());
  }

  public static void write(MessageActivity.ViewState viewState, Parcel parcel, int flags, IdentityCollection identityMap) {
    // getKey gives -1 for an object not yet seen; only then is a new identity assigned and the
    // fields written after it.
    int identity = identityMap.getKey(viewState);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      identity = identityMap.put(viewState);
      parcel.writeInt(identity);
      parcel.writeString(viewState.iRecipientsText);
      parcel.writeInt(viewState.iValidPeriod);
      // Booleans are written as 1 for true and 0 for false, and read treats only 1 as true.
      parcel.writeInt(viewState.iChanged ? 1 : 0);
      parcel.writeLong(viewState.iMessageId);
      parcel.writeLong(viewState.iSendingTimestamp);
      parcel.writeInt(viewState.iRepeatMode);
      parcel.writeInt(viewState.iAdvancedMode ? 1 : 0);
      parcel.writeInt(viewState.iEditableMessage ? 1 : 0);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public MessageActivity.ViewState getParcel() {
    return iViewState;
  }

  public static MessageActivity.ViewState read(Parcel parcel, IdentityCollection identityMap) {
    int identity = parcel.readInt();
    // A known identity is either a finished object, returned as is, or a reservation still being
    // filled, which means a reference cycle and stops reading.
    if (identityMap.containsKey(identity)) {
      if (identityMap.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return identityMap.get(identity);
    } else {
      // The reserved slot holds the new object before its fields are read; afterwards the object
      // is also stored under the identity read from the parcel, so later references to that
      // identity resolve to it.
      int reservation = identityMap.reserve();
      MessageActivity.ViewState viewState = new MessageActivity.ViewState();
      identityMap.put(reservation, viewState);
      viewState.iRecipientsText = parcel.readString();
      viewState.iValidPeriod = parcel.readInt();
      viewState.iChanged = parcel.readInt() == 1;
      viewState.iMessageId = parcel.readLong();
      viewState.iSendingTimestamp = parcel.readLong();
      viewState.iRepeatMode = parcel.readInt();
      viewState.iAdvancedMode = parcel.readInt() == 1;
      viewState.iEditableMessage = parcel.readInt() == 1;
      identityMap.put(identity, viewState);
      return viewState;
    }
  }
}
