/*
 * Holds the outcome of a liveness HTTP call and moves it between Android components as a
 * Parcelable. The fields are a token, a success flag, a message, a captured exception and several
 * identifiers. writeToParcel writes the fields in a fixed order, and the CREATOR built from
 * ParcelableCreator must read them back in that same order.
 */
package aai.liveness.http.entity;

import parcel.ParcelableCreator;

import core.LivenessUtils;

import android.os.Parcel;
import android.os.Parcelable;

public class ResultEntity implements Parcelable {
    public String token;
    public boolean success;
    public String message;
    public Exception exception;
    public String bizId;
    public String extra;
    public String signature;
    public String sessionId;

    public ResultEntity() {
    }

    @Override
    public final String toString() {
        // Each label is produced by LivenessUtils.decode every time toString runs, so building
        // this text costs one decode per field.
        return LivenessUtils.decode("==we5RXa05WR0xWdzVmUxxwe5RXc05WR0xWdzVmU") +
                LivenessUtils.decode("=cSPlR2bjBCLxcSPlR2cjBCL") + token + '\'' +
                LivenessUtils.decode("==QPzNXZjNWdzBCLxxQPzNXZjNWdzBCL") + success +
                LivenessUtils.decode("=cSPhRXYkBCLxcSPhRXYkBCL") + message + '\'' +
                LivenessUtils.decode("942bpRHclNGelBCL942cpRHclNGelBCL") + exception +
                LivenessUtils.decode("=cSPldWYzNXZtBCLxcSPldWYzNXZtBCL") + bizId + '\'' +
                LivenessUtils.decode("n0TYyRHelBCLn0TYyRHelBCL") + extra + '\'' +
                LivenessUtils.decode("=cSPklkbvlGdjF2cuFmc0BCLxcSPklkcvlGdjF2cuFmc0BCL") + signature + '\'' +
                LivenessUtils.decode("==wJ9k3ZlRXYyR3Un5WajlmcwBCLxxwJ9k3ZlRXYyR3Un5WcjlmcwBCL") + sessionId + '\'' + '}';
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.token);
        // The flag is stored as one byte, 1 for true and 0 for false, and a reader has to map it
        // back the same way.
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        dest.writeString(this.message);
        // writeSerializable stores the exception with Java serialization, so its whole object
        // graph, including any cause, travels in the parcel.
        dest.writeSerializable(this.exception);
        dest.writeString(this.bizId);
        dest.writeString(this.extra);
        dest.writeString(this.signature);
        dest.writeString(this.sessionId);
    }

    /**
     * The int argument is never read, so the object starts with every field at its default, as
     * with the no-argument constructor.
     */
    public ResultEntity(int i) {
    }

    /**
     * Android finds this static field by name when it rebuilds instances from a parcel.
     */
    public static final Creator<ResultEntity> CREATOR = new ParcelableCreator(29);
}
