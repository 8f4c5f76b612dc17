/*
 * Holds the state of a device-replacement flow: whether it is available and in progress, the
 * selected device GUID, the original server address and a screen-state string. replacingDevice is
 * transient, so it comes back as false after deserialization.
 */
package com.ixlatra.service.model;

import com.renrilin.logging.Logger;

public class ReplaceDeviceModel extends Model
{
	private static final long serialVersionUID = 5819589847782493056L;

	private boolean available;
	private boolean inProgress;
	/**
	 * This is a Long so null can mean that no device is selected; reset puts it back to null.
	 */
	private Long deviceSelectedGuid;
	private String originalServerAddress;
	private String screenState;
	private transient boolean replacingDevice;

	public boolean isAvailable()
	{
		return this.available;
	}

	public void setAvailable(boolean available)
	{
		this.available = available;
	}

	public boolean isInProgress()
	{
		return this.inProgress;
	}

	public void setInProgress(boolean inProgress)
	{
		this.inProgress = inProgress;
	}

	public Long getDeviceSelectedGuid()
	{
		return this.deviceSelectedGuid;
	}

	public void setDeviceSelectedGuid(Long deviceSelectedGuid)
	{
		this.deviceSelectedGuid = deviceSelectedGuid;
	}

	public String getScreenState()
	{
		return this.screenState;
	}

	public void setScreenState(String screenState)
	{
		this.screenState = screenState;
	}

	public void setOriginalServerAddress(String originalServerAddress)
	{
		this.originalServerAddress = originalServerAddress;
	}

	public String getOriginalServerAddress()
	{
		return originalServerAddress;
	}

	/**
	 * reset leaves originalServerAddress and replacingDevice untouched.
	 */
	public void reset()
	{
		this.available = false;
		this.inProgress = false;
		this.deviceSelectedGuid = null;
		this.screenState = null;
	}

	public void log(Logger log)
	{
		// Each {} placeholder takes the next argument in order.
		log.info("inProgress={}, available={}, deviceSelectedGuid={}, screenState={}, replacingDevice={}", inProgress, available, deviceSelectedGuid, screenState, replacingDevice);
	}

	public boolean isReplacingDevice()
	{
		return this.replacingDevice;
	}

	public void setReplacingDevice(boolean replacingDevice)
	{
		this.replacingDevice = replacingDevice;
	}
}
