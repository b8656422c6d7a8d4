package com.AlreRel.gui;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Wraps a ViewState for a Bundle. Fields are written in a fixed order and must be read back in
 * exactly that order. Booleans travel as 1 or 0.
 */
public class MessageActivity$ViewState$$Parcelable implements Parcelable, ParcelWrapper<MessageActivity.ViewState> {

  private MessageActivity.ViewState viewState$$0;

  public static final Parcelable.Creator<MessageActivity$ViewState$$Parcelable> CREATOR = new Creator<MessageActivity$ViewState$$Parcelable>() {
    @Override
    public MessageActivity$ViewState$$Parcelable createFromParcel(Parcel parcel$$0) {
      return new MessageActivity$ViewState$$Parcelable(read(parcel$$0, new IdentityCollection()));
    }

    @Override
    public MessageActivity$ViewState$$Parcelable[] newArray(int size) {
      return new MessageActivity$ViewState$$Parcelable[size];
    }
  };

  public MessageActivity$ViewState$$Parcelable(MessageActivity.ViewState viewState$$2) {
    viewState$$0 = viewState$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$1, int flags) {
    write(viewState$$0, parcel$$1, flags, new IdentityCollection());
  }

  /**
   * Each instance gets an int id. A repeated reference writes only that id, so the same object's
   * fields are written once.
   */
  public static void write(MessageActivity.ViewState viewState$$1, Parcel parcel$$2, int flags, IdentityCollection identityMap$$4) {
    int identity$$1 = identityMap$$4.getKey(viewState$$1);
    if (identity$$1 != -1) {
      parcel$$2.writeInt(identity$$1);
    } else {
      identity$$1 = identityMap$$4.put(viewState$$1);
      parcel$$2.writeInt(identity$$1);
      parcel$$2.writeString(viewState$$1.iRecipientsText);
      parcel$$2.writeInt(viewState$$1.iValidPeriod);
      parcel$$2.writeInt(viewState$$1.iChanged ? 1 : 0);
      parcel$$2.writeLong(viewState$$1.iMessageId);
      parcel$$2.writeLong(viewState$$1.iSendingTimestamp);
      parcel$$2.writeInt(viewState$$1.iRepeatMode);
      parcel$$2.writeInt(viewState$$1.iAdvancedMode ? 1 : 0);
      parcel$$2.writeInt(viewState$$1.iEditableMessage ? 1 : 0);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public MessageActivity.ViewState getParcel() {
    return viewState$$0;
  }

  /**
   * A known id returns the object already built. A new one reserves an id before its fields are
   * read, so a reference back to an instance still being built fails as a loop instead of
   * recursing. The finished object is then stored under the id read from the parcel.
   */
  public static MessageActivity.ViewState read(Parcel parcel$$3, IdentityCollection identityMap$$5) {
    int identity$$2 = parcel$$3.readInt();
    if (identityMap$$5.containsKey(identity$$2)) {
      if (identityMap$$5.isReserved(identity$$2)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (MessageActivity.ViewState) identityMap$$5.get(identity$$2);
    } else {
      int reservation$$3 = identityMap$$5.reserve();
      MessageActivity.ViewState viewState$$3 = 
                (MessageActivity.ViewState) new MessageActivity.ViewState();
      identityMap$$5.put(reservation$$3, viewState$$3);
      viewState$$3.iRecipientsText = parcel$$3.readString();
      viewState$$3.iValidPeriod = parcel$$3.readInt();
      viewState$$3.iChanged = parcel$$3.readInt() == 1;
      viewState$$3.iMessageId = parcel$$3.readLong();
      viewState$$3.iSendingTimestamp = parcel$$3.readLong();
      viewState$$3.iRepeatMode = parcel$$3.readInt();
      viewState$$3.iAdvancedMode = parcel$$3.readInt() == 1;
      viewState$$3.iEditableMessage = parcel$$3.readInt() == 1;
      MessageActivity.ViewState viewState$$2 = viewState$$3;
      identityMap$$5.put(identity$$2, viewState$$2);
      return viewState$$2;
    }
  }
}
