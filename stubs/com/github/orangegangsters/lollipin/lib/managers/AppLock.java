// Stand-in for Lollipin's AppLock (library not on Maven Central; the tree reaches it only
// through c.b()): the enabled lock and the logo the lock screen shows.
package com.github.orangegangsters.lollipin.lib.managers;

public class AppLock {

	int logoId;

	/** Sets the drawable shown above the PIN pad. */
	public void a(int logoId) {
		this.logoId = logoId;
	}
}
