package com.renrilin.os.win.usersession;

import com.sun.jna.Callback;

/**
 * Asked by the native user session watcher whether the user may log off now.
 */
public interface AllowLogoffCallback extends Callback
{
	/**
	 * @return true to let the logoff go on
	 */
	public boolean invoke();
}
