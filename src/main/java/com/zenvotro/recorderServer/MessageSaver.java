package com.zenvotro.recorderServer;

import java.io.IOException;

/**
 * All classes wishing to plug in as Saver must implement this interface.
 */
public interface MessageSaver {

	/**
	 * Lifecycle: call start before saveMessage, and stop to close the output.
	 */
	public void start();
	public void stop();

	public void saveMessage(RecorderMessage rMsg) throws IOException;
}
