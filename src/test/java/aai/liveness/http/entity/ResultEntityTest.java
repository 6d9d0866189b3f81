/*
 * Checks that a ResultEntity written to a Parcel and read back through CREATOR keeps every field,
 * including the exception's class and message, and that its array factory and toString behave.
 */
package aai.liveness.http.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultEntityTest {

    @Test
    public void survivesParcelRoundTrip() {
        ResultEntity entity = new ResultEntity();
        entity.token = "tok-1";
        entity.success = true;
        entity.message = "passed";
        entity.exception = new IllegalStateException("late");
        entity.bizId = "biz-2";
        entity.extra = "{\"a\":1}";
        entity.signature = "sig";
        entity.sessionId = "session-9";
        Parcel parcel = Parcel.obtain();
        entity.writeToParcel(parcel, 0);
        // Rewinding is required; without it createFromParcel would start reading where writing
        // ended and find no data.
        parcel.setDataPosition(0);
        ResultEntity read = ResultEntity.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Comparing two lists checks all seven plain fields in one assertion. List.of throws
        // NullPointerException on a null element, so a field that came back null fails here as an
        // exception, not as a mismatch.
        assertEquals(List.of(entity.token, true, entity.message, entity.bizId, entity.extra, entity.signature, entity.sessionId),
                List.of(read.token, read.success, read.message, read.bizId, read.extra, read.signature, read.sessionId));
        assertEquals(IllegalStateException.class, read.exception.getClass());
        assertEquals("late", read.exception.getMessage());
        // newArray only has to return an array of the requested length.
        assertEquals(3, ResultEntity.CREATOR.newArray(3).length);
        assertTrue(read.toString().contains("session-9"));
    }
}
