/*
 * Supplies parts of the request date (month, day, year, weekday) and the instant itself as Date,
 * Timestamp or Time values. init keeps the context and registers this object as a request
 * attribute under its class name. Each public getter passes one fixed name to the private
 * findDate. findDate reads the context's request date, or the current time if there is none, and
 * returns the matching value. The getter then casts that value to its own return type.
 */
package com.ibm.websphere.personalization.applicationObjects;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.rules.PznXMLInterpreter;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class DateApplicationObject implements SelfInitializingApplicationObject {
    private static final Logger log = LogFactory.getLog(DateApplicationObject.class);
    /**
     * Set by init; every getter reads the request date through it, so init must be called first.
     */
    RequestContext              persContext;

    public void init(RequestContext persContext) {
        this.persContext = persContext;
        persContext.setRequestAttribute(this.getClass().getName(), this);
    }

    private Object findDate(String attr) {
        if (log.isEntryExitEnabled())
            log.entering(this.getClass().getName(), "getMonth",
                         new Object[]{attr});
        Object result = null;
        int fieldValue = -1;
        // A new Calendar on each call, in the JVM's default time zone and locale, so field values
        // follow server settings.
        Calendar cal = Calendar.getInstance();
        Date date = persContext.getRequestDate();
        // With no request date on the context, the current system time is used, so two calls can
        // return different values.
        if (date == null)
            date = new Date(System.currentTimeMillis());
        cal.setTime(date);
        // Names match case-insensitively, so "month" and "MONTH" both select this branch; a null
        // attr throws NullPointerException here.
        if (attr.equalsIgnoreCase("Month")) {
            fieldValue = cal.get(Calendar.MONTH);
            // Calendar months count from 0, so January reads 0 and is returned as 1; results range
            // from 1 to 12.
            fieldValue++;
            result = new Integer(fieldValue);
        }

        else if (attr.equalsIgnoreCase("Day")) {
            fieldValue = cal.get(Calendar.DAY_OF_MONTH);
            result = new Integer(fieldValue);
        } else if (attr.equalsIgnoreCase("Year")) {
            fieldValue = cal.get(Calendar.YEAR);
            result = new Integer(fieldValue);
        } else if (attr.equalsIgnoreCase("Weekday")) {
            // Uses Calendar numbering, Sunday 1 through Saturday 7; a Wednesday yields 4.
            fieldValue = cal.get(Calendar.DAY_OF_WEEK);
            result = new Integer(fieldValue);
        }

        else if (attr.equalsIgnoreCase("Date")) {
            // Hands back the date object obtained above as it is, without building a new one.
            result = date;
        } else if (attr.equalsIgnoreCase("Timestamp")) {
            // A new object on each call, built from the same millisecond value, so it carries the
            // full instant.
            result = new java.sql.Timestamp(date.getTime());
        } else if (attr.equalsIgnoreCase("Time")) {
            // java.sql.Time built from the full millisecond value, so the underlying instant still
            // includes the date.
            result = new java.sql.Time(date.getTime());
        } else
            throw new RuntimeException("invalid attribute: " + attr);
        // The getters pass only the names handled above, so the exception branch is not reached
        // through them.
        if (log.isEntryExitEnabled())
            log.exiting(PznXMLInterpreter.class.getName(), "getMonth", result);
        return result;
    }

    public Integer getMonth() {
        if (log.isEntryExitEnabled())
            log.entering(DateApplicationObject.class.getName(), "getMonth");
        // The Month branch always builds an Integer, so this cast cannot fail.
        Integer result = (Integer) findDate("Month");
        if (log.isEntryExitEnabled())
            log.exiting(DateApplicationObject.class.getName(), "getMonth",
                        result);
        return result;
    }

    public Integer getDay() {
        if (log.isEntryExitEnabled())
            log.entering(DateApplicationObject.class.getName(), "getDay");
        Integer result = (Integer) findDate("Day");
        if (log.isEntryExitEnabled())
            log.exiting(DateApplicationObject.class.getName(), "getDay", result);
        return result;
    }

    public Integer getYear() {
        if (log.isEntryExitEnabled())
            log.entering(DateApplicationObject.class.getName(), "getYear");
        Integer result = (Integer) findDate("Year");
        if (log.isEntryExitEnabled())
            log
                    .exiting(DateApplicationObject.class.getName(), "getYear",
                             result);
        return result;
    }

    public Integer getWeekday() {
        if (log.isEntryExitEnabled())
            log.entering(DateApplicationObject.class.getName(), "getWeekday");
        Integer result = (Integer) findDate("Weekday");
        if (log.isEntryExitEnabled())
            log.exiting(DateApplicationObject.class.getName(), "getWeekday",
                        result);
        return result;
    }

    public Date getDate() {
        if (log.isEntryExitEnabled())
            log.entering(DateApplicationObject.class.getName(), "getDate");
        // The Date branch returns a java.util.Date, so this cast always matches.
        Date result = (java.util.Date) findDate("Date");
        if (log.isEntryExitEnabled())
            log.exiting(DateApplicationObject.class.getName(), "getDate",
                        result);
        return result;
    }

    public java.sql.Timestamp getTimestamp() {
        if (log.isEntryExitEnabled())
            log.entering(DateApplicationObject.class.getName(), "getTimestamp");
        java.sql.Timestamp result = (java.sql.Timestamp) findDate("Timestamp");
        if (log.isEntryExitEnabled())
            log
                    .exiting(DateApplicationObject.class.getName(),
                             "getTimestamp", result);
        return result;
    }

    public java.sql.Time getTime() {
        if (log.isEntryExitEnabled())
            log.entering(DateApplicationObject.class.getName(), "getTime");
        java.sql.Time result = (java.sql.Time) findDate("Time");
        if (log.isEntryExitEnabled())
            log.exiting(DateApplicationObject.class.getName(), "getTime",
                        result);
        return result;
    }
}
