/*
 * Small working replacement of the sceyefi library (org.tastefuljava.sceyefi), which can't be had:
 * the receiver of the files of one upload.
 */
package org.tastefuljava.sceyefi.spi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public interface UploadHandler {

	/**
	 * One file of the uploaded archive: its name in the archive, its modification time and its
	 * bytes (the stream ends with the file).
	 */
	void handleFile(String fileName, Date timestamp, InputStream in) throws IOException;

	/** The upload failed (integrity digest mismatch or broken transfer): undo what was handled. */
	void abort();

	/** The upload is complete and its integrity digest matched. */
	void commit();
}
