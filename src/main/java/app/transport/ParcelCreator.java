/*
 * Rebuilds a GroupTable from a Parcel. The header read gives the position where this object ends,
 * and tagged fields are read until that position, each chosen by the low 16 bits of its header
 * int. Fields that never appear stay null, except enabled, which stays true.
 */
package app.transport;

import android.os.Parcel;
import android.os.Parcelable;

//Creador de GroupTable a partir de un Parcel
public final class ParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        ContextParcel context = null;
        boolean enabled = true;
        int[] secondIds = null;
        int end = ParcelReader.readHeader(parcel);
        String[] strings = null;
        int[] firstIds = null;
        byte[] payload = null;
        byte[][] byteArrays = null;
        EntryParcel[] entries = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // Only the low 16 bits choose the field: a header of 0x00100004 masks to 4 and fills
            // firstIds, and the full header still goes to the reader.
            switch (65535 & header) {
                case 2:
                    context = ParcelReader.createParcelable(parcel, header, ContextParcel.CREATOR);
                    break;
                case 3:
                    payload = ParcelReader.createByteArray(parcel, header);
                    break;
                case 4:
                    firstIds = ParcelReader.createIntArray(parcel, header);
                    break;
                case 5:
                    strings = ParcelReader.createStringArray(parcel, header);
                    break;
                case 6:
                    secondIds = ParcelReader.createIntArray(parcel, header);
                    break;
                case 7:
                    byteArrays = ParcelReader.createByteArrayArray(parcel, header);
                    break;
                case 8:
                    enabled = ParcelReader.readBoolean(parcel, header);
                    break;
                case 9:
                    entries = ParcelReader.createTypedArray(parcel, header, EntryParcel.CREATOR);
                    break;
                // Other tags are skipped rather than rejected, so the loop keeps reading.
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that reading ended exactly at end before the table is built.
        ParcelReader.ensureAtEnd(parcel, end);
        return new GroupTable(context, payload, firstIds, strings, secondIds, byteArrays, enabled, entries);
    }

    @Override
    public final Object[] newArray(int size) {
        return new GroupTable[size];
    }
}
