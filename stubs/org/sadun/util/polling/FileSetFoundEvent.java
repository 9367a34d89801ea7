/* Stand-in for the org.sadun.util.polling directory poller (not served by any registry). */
package org.sadun.util.polling;

import java.io.File;

/** the files that matched the filter in one poll */
public class FileSetFoundEvent {

	private File[] files;

	public FileSetFoundEvent(File[] files) {
		this.files = files;
	}

	public File[] getFiles() {
		return files;
	}
}
