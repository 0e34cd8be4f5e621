package com.valnerix.youtube.project.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * ResultReceiver.send as Android runs it: onReceiveResult is posted to the receiver's handler
 * (Robolectric's own shadow calls it at once on the sender's thread).
 */
@Implements(ResultReceiver.class)
public class AndroidResultReceiver {

    /**
     * Set by Robolectric to the ResultReceiver this shadow stands for, so its private fields and
     * methods can be reached.
     */
    @RealObject
    private ResultReceiver real;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(real, "mHandler");
        Runnable receive = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        // Posting means the result only arrives when the handler's looper runs. A receiver made
        // without a handler gets it at once.
        if (handler != null) handler.post(receive);
        else receive.run();
    }
}
