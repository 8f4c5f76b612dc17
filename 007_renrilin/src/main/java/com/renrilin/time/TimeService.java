package com.renrilin.time;

import com.renrilin.utils.Time;

import java.util.Date;

public class TimeService implements ITimeService {

	/**
	 * Time.getNow, which honours a c42.system.now setting.
	 */
	public Date getNow() {
		return Time.getNow();
	}
}
