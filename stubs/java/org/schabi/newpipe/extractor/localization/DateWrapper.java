// Stand-in for the NewPipe extractor's DateWrapper: an upload date as a Calendar.
package org.schabi.newpipe.extractor.localization;

import java.io.Serializable;
import java.util.Calendar;

public class DateWrapper implements Serializable {
    private final Calendar date;

    public DateWrapper(Calendar date) {
        this.date = date;
    }

    public Calendar date() {
        return date;
    }
}
