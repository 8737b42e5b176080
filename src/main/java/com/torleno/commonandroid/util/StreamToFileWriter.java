/*
 * Copies a stream in 8 KB chunks until read returns -1, then flushes the output; the finally block
 * closes the input even when copying fails and leaves the output open.
 */
package com.torleno.commonandroid.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to another and closes the input.
 */
public class StreamToFileWriter {

	static final int BUFFER_SIZE = 8192;

	public void write(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
		} finally {
			in.close();
		}
	}
}
