/*
 * Holds a start date and an end date and turns them into display text. The static factories take
 * two dates directly, the created and updated times of map info, or the earliest and latest
 * updated times of a map set's points. fromDates fills in a missing end and rejects a reversed
 * range by returning null. dateString and shortDateString pick a format by comparing the year,
 * month and day of the two dates in the default time zone, with US-English names.
 */
package com.brivero.firemapper.component.importer;

import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapInfo;
import com.brivero.firemapper.component.map.object.PF_MapSet;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PF_DateRange {

    private Date startDate = null;
    private Date endDate = null;

    /**
     * Widens start and end to the earliest and latest updated date of the points. For updated days
     * 3, 1 and 7 of one month, start becomes day 1 and end becomes day 7. An empty point list
     * leaves both null, so fromDates returns null.
     */
    public static PF_DateRange fromMapSet(PF_MapSet mapSet) {
        if (mapSet == null) return null;

        Date start = null;
        Date end = null;

        for (PF_MapFeature point : mapSet.getPoints()) {
            Date date = point.getUpdated();

            if (start == null) {
                start = date;
            }
            if (end == null) {
                end = date;
            }
            if (start.after(date)) {
                start = date;
            }
            if (end.before(date)) {
                end = date;
            }
        }

        for (PF_MapFeature point : mapSet.getPoints()) {
            Date date = point.getUpdated();

            if (start == null) {
                start = date;
            }
            if (end == null) {
                end = date;
            }
            if (start.after(date)) {
                start = date;
            }
            if (end.before(date)) {
                end = date;
            }
        }

        return fromDates(start, end);
    }

    public static PF_DateRange fromMapInfo(PF_MapInfo mapInfo) {
        return fromDates(mapInfo.getMapCreated(), mapInfo.getMapUpdated());
    }

    /**
     * A single date fills both ends, so fromDates(null, d) gives the range d to d. The result is
     * null when both dates are null or start is after end; equal dates are accepted.
     */
    public static PF_DateRange fromDates(Date start, Date end) {
        if (start == null && end == null) return null;
        if (start == null) start = end;
        if (end == null) end = start;
        if (start.after(end)) return null;

        PF_DateRange dateRange = new PF_DateRange();

        dateRange.startDate = start;
        dateRange.endDate = end;

        return dateRange;
    }

    /**
     * Shows only what differs between the two dates. The same day uses the pattern E, d MMMM yyyy.
     * The same month gives the two day numbers, for example "3 - 9", followed by the month and
     * year. The same year gives the short month names and one year, and different years give the
     * short month and year of each.
     */
    public String dateString() {
        Calendar startCal = GregorianCalendar.getInstance();
        Calendar endCal = GregorianCalendar.getInstance();

        startCal.setTime(startDate);
        endCal.setTime(endDate);

        if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)) {
            if (startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH)) {
                if (startCal.get(Calendar.DAY_OF_MONTH) == endCal.get(Calendar.DAY_OF_MONTH)) {
                    final SimpleDateFormat sdf = new SimpleDateFormat("E, d MMMM yyyy", Locale.US);
                    return sdf.format(startDate);
                } else {
                    final SimpleDateFormat sdf1 = new SimpleDateFormat("MMMM yyyy", Locale.US);
                    return startCal.get(Calendar.DAY_OF_MONTH) + " - " + endCal.get(Calendar.DAY_OF_MONTH) + " " + sdf1.format(startDate);
                }
            } else {
                final SimpleDateFormat sdf1 = new SimpleDateFormat("MMM", Locale.US);
                return sdf1.format(startDate) + " - " + sdf1.format(endDate) + " " + startCal.get(Calendar.YEAR);
            }
        } else {
            final SimpleDateFormat sdf1 = new SimpleDateFormat("MMM yyyy", Locale.US);
            return sdf1.format(startDate) + " - " + sdf1.format(endDate);
        }
    }

    /**
     * The same day gives d MMM yyyy, the same month gives only the month and year, and the same
     * year gives only the year. A range spanning different years gives an empty string, never
     * null.
     */
    public String shortDateString() {
        Calendar startCal = GregorianCalendar.getInstance();
        Calendar endCal = GregorianCalendar.getInstance();

        startCal.setTime(startDate);
        endCal.setTime(endDate);

        if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)) {
            if (startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH)) {
                if (startCal.get(Calendar.DAY_OF_MONTH) == endCal.get(Calendar.DAY_OF_MONTH)) {
                    final SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.US);
                    return sdf.format(startDate);
                } else {
                    final SimpleDateFormat sdf1 = new SimpleDateFormat("MMM yyyy", Locale.US);
                    return sdf1.format(startDate);
                }
            } else {
                return Integer.toString(startCal.get(Calendar.YEAR));
            }
        } else {
            return "";
        }
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Delegates to dateString, so string concatenation and logging show the long form.
     */
    @Override
    public String toString() {
        return dateString();
    }
}
