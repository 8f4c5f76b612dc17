package com.renrilin.time;

import com.google.inject.ImplementedBy;

import java.util.Date;

/**
 * The current time, behind an interface so tests can replace it.
 */
@ImplementedBy(TimeService.class)
public interface ITimeService {

	public Date getNow();
}
