package com.torrotro.deployit.core.api.resteasy;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/** A day given as a request parameter, {@code yyyy-MM-dd}; it stands for the start of that day. */
public class Date {

    private final Calendar calendar;

    public Date(String day) {
        calendar = DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDate(day).toDateTimeAtStartOfDay().toGregorianCalendar();
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public DateTime asDateTime() {
        return new DateTime(calendar);
    }
}
