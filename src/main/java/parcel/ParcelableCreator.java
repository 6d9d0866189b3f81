package parcel;

import aai.liveness.http.entity.ResultEntity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kind 29 creates ResultEntity objects.
 */
public final class ParcelableCreator implements Parcelable.Creator {

    public final int kind;

    public ParcelableCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        switch (kind) {
            case 29: {
                // The order and types of ResultEntity.writeToParcel.
                ResultEntity entity = new ResultEntity();
                entity.token = in.readString();
                entity.success = in.readByte() != 0;
                entity.message = in.readString();
                entity.exception = (Exception) in.readSerializable();
                entity.bizId = in.readString();
                entity.extra = in.readString();
                entity.signature = in.readString();
                entity.sessionId = in.readString();
                return entity;
            }
            default: throw new IllegalStateException("kind " + kind);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 29: return new ResultEntity[size];
            default: throw new IllegalStateException("kind " + kind);
        }
    }
}
