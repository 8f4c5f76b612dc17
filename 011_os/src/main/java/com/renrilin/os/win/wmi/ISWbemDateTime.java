package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.types.Date;

/**
 * ISWbemDateTime Interface 5E97458A-CF77-11D3-B38F-00105A1F473A
 */
public interface ISWbemDateTime extends IDispatch
{
	/**
	 * Wraps a WMI CIM datetime string, exposed as Value, in the form yyyymmddHHMMSS.mmmmmmsUUU,
	 * where sUUU is the signed UTC offset in minutes, so +060 means 60 minutes ahead of UTC. Each
	 * numeric property edits one field of that string. Setting an XxxSpecified flag to false
	 * writes that field as asterisks, so it matches any value. With IsInterval true the string
	 * reads ddddddddHHMMSS.mmmmmm:000 instead; for example, 00000001020304.000000:000 is 1 day, 2
	 * hours, 3 minutes and 4 seconds. The local flag on the VarDate and FileTime calls chooses
	 * whether the value is read or written as local time or as UTC. FileTime is a 64-bit count of
	 * 100-nanosecond ticks, and Automation carries it as a decimal BStr string. This identifier
	 * must match the registered COM interface ID exactly, or QueryInterface fails.
	 */
	public final String INTERFACE_IDENTIFIER = "{5E97458A-CF77-11D3-B38F-00105A1F473A}";

	/**
	 * Get the Value
	 * 
	 * @return property value
	 * 
	 */
	public BStr getValue() throws ComException;

	/**
	 * Set the Value
	 * 
	 * @param value
	 *            a BStr
	 */
	public void setValue(BStr value) throws ComException;

	/**
	 * Get the Year
	 * 
	 * @return property value
	 * 
	 */
	public Int32 getYear() throws ComException;

	/**
	 * Set the Year
	 * 
	 * @param year
	 *            a Int32
	 */
	public void setYear(Int32 year) throws ComException;

	/**
	 * Get the YearSpecified
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getYearSpecified() throws ComException;

	/**
	 * Set the YearSpecified
	 * 
	 * @param yearSpecified
	 *            a VariantBool
	 */
	public void setYearSpecified(VariantBool yearSpecified) throws ComException;

	/**
	 * Get the Month
	 * 
	 * @return property value
	 * 
	 */
	public Int32 getMonth() throws ComException;

	/**
	 * Set the Month
	 * 
	 * @param month
	 *            a Int32
	 */
	public void setMonth(Int32 month) throws ComException;

	/**
	 * Get the MonthSpecified
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getMonthSpecified() throws ComException;

	/**
	 * Set the MonthSpecified
	 * 
	 * @param monthSpecified
	 *            a VariantBool
	 */
	public void setMonthSpecified(VariantBool monthSpecified) throws ComException;

	/**
	 * Get the Day
	 * 
	 * @return property value
	 * 
	 */
	public Int32 getDay() throws ComException;

	/**
	 * Set the Day
	 * 
	 * @param day
	 *            a Int32
	 */
	public void setDay(Int32 day) throws ComException;

	/**
	 * Get the DaySpecified
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getDaySpecified() throws ComException;

	/**
	 * Set the DaySpecified
	 * 
	 * @param daySpecified
	 *            a VariantBool
	 */
	public void setDaySpecified(VariantBool daySpecified) throws ComException;

	/**
	 * Get the Hours
	 * 
	 * @return property value
	 * 
	 */
	public Int32 getHours() throws ComException;

	/**
	 * Set the Hours
	 * 
	 * @param hours
	 *            a Int32
	 */
	public void setHours(Int32 hours) throws ComException;

	/**
	 * Get the HoursSpecified
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getHoursSpecified() throws ComException;

	/**
	 * Set the HoursSpecified
	 * 
	 * @param hoursSpecified
	 *            a VariantBool
	 */
	public void setHoursSpecified(VariantBool hoursSpecified) throws ComException;

	/**
	 * Get the Minutes
	 * 
	 * @return property value
	 * 
	 */
	public Int32 getMinutes() throws ComException;

	/**
	 * Set the Minutes
	 * 
	 * @param minutes
	 *            a Int32
	 */
	public void setMinutes(Int32 minutes) throws ComException;

	/**
	 * Get the MinutesSpecified
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getMinutesSpecified() throws ComException;

	/**
	 * Set the MinutesSpecified
	 * 
	 * @param minutesSpecified
	 *            a VariantBool
	 */
	public void setMinutesSpecified(VariantBool minutesSpecified) throws ComException;

	/**
	 * Get the Seconds
	 * 
	 * @return property value
	 * 
	 */
	public Int32 getSeconds() throws ComException;

	/**
	 * Set the Seconds
	 * 
	 * @param seconds
	 *            a Int32
	 */
	public void setSeconds(Int32 seconds) throws ComException;

	/**
	 * Get the SecondsSpecified
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getSecondsSpecified() throws ComException;

	/**
	 * Set the SecondsSpecified
	 * 
	 * @param secondsSpecified
	 *            a VariantBool
	 */
	public void setSecondsSpecified(VariantBool secondsSpecified) throws ComException;

	/**
	 * Get the Microseconds
	 * 
	 * @return property value
	 * 
	 */
	public Int32 getMicroseconds() throws ComException;

	/**
	 * Set the Microseconds
	 * 
	 * @param microseconds
	 *            a Int32
	 */
	public void setMicroseconds(Int32 microseconds) throws ComException;

	/**
	 * Get the MicrosecondsSpecified
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getMicrosecondsSpecified() throws ComException;

	/**
	 * Set the MicrosecondsSpecified
	 * 
	 * @param microsecondsSpecified
	 *            a VariantBool
	 */
	public void setMicrosecondsSpecified(VariantBool microsecondsSpecified) throws ComException;

	/**
	 * Get the UTC
	 * 
	 * @return property value
	 * 
	 */
	public Int32 getUTC() throws ComException;

	/**
	 * Set the UTC
	 * 
	 * @param utc
	 *            a Int32
	 */
	public void setUTC(Int32 utc) throws ComException;

	/**
	 * Get the UTCSpecified
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getUTCSpecified() throws ComException;

	/**
	 * Set the UTCSpecified
	 * 
	 * @param utcSpecified
	 *            a VariantBool
	 */
	public void setUTCSpecified(VariantBool utcSpecified) throws ComException;

	/**
	 * Get the IsInterval
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getIsInterval() throws ComException;

	/**
	 * Set the IsInterval
	 * 
	 * @param isInterval
	 *            a VariantBool
	 */
	public void setIsInterval(VariantBool isInterval) throws ComException;

	/**
	 * GetVarDate
	 * 
	 * @param local
	 * @return The variantdate
	 * @throws ComException
	 */
	public Date getVarDate(VariantBool local) throws ComException;

	/**
	 * SetVarDate
	 * 
	 * @param varDate
	 *            a Date
	 * @param local
	 */
	public void setVarDate(Date varDate, VariantBool local) throws ComException;

	/**
	 * GetFileTime
	 * 
	 * @param local
	 * @return a BStr
	 */
	public BStr getFileTime(VariantBool local) throws ComException;

	/**
	 * SetFileTime
	 * 
	 * @param fileTime
	 *            a BStr
	 * @param local
	 */
	public void setFileTime(BStr fileTime, VariantBool local) throws ComException;

}
