/* Stand-in for the org.sadun.util.polling directory poller (not served by any registry). */
package org.sadun.util.polling;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * non-daemon thread that, every poll interval, lists each directory through the filter
 * and hands the matching files to every poll manager
 */
public class DirectoryPoller extends Thread {

	private long pollInterval;
	private FilenameFilter filter;
	private List<BasePollManager> managers = new ArrayList<BasePollManager>();
	private List<File> directories = new ArrayList<File>();

	public void setPollInterval(long pollInterval) {
		this.pollInterval = pollInterval;
	}

	public void addPollManager(BasePollManager manager) {
		managers.add(manager);
	}

	public void addDirectory(File directory) {
		directories.add(directory);
	}

	public void setFilter(FilenameFilter filter) {
		this.filter = filter;
	}

	public void run() {
		try {
			while (true) {
				for (File directory : directories) {
					File[] files = directory.listFiles(filter);
					if (files != null && files.length > 0) {
						for (BasePollManager manager : managers) {
							manager.fileSetFound(new FileSetFoundEvent(files));
						}
					}
				}
				Thread.sleep(pollInterval);
			}
		} catch (InterruptedException e) {
		}
	}
}
