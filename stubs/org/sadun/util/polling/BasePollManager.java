/* Stand-in for the org.sadun.util.polling directory poller (not served by any registry). */
package org.sadun.util.polling;

/** receives the poller's notifications; does nothing unless overridden */
public class BasePollManager {

	public void fileSetFound(FileSetFoundEvent e) {
	}
}
