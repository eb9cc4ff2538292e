/*
 * Delegates every HttpEntity method to a MultipartEntity built lazily from the builder. writeTo
 * wraps the output stream so each write adds to a running byte count that is passed to the
 * listener. Adding a part discards any built entity, so all parts must be added before the body is
 * sent.
 */
package com.lorreto.vblocker.lib;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A multipart form body that tells its listener how many bytes have been sent so far while it is
 * written out. Parts are added first; the body is built on first use.
 */
public class ProgressMultipartEntity implements HttpEntity {

	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener listener;
	private final MultipartEntityBuilder builder = MultipartEntityBuilder.create()
			.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	private HttpEntity entity;

	public ProgressMultipartEntity(ProgressListener listener) {
		this.listener = listener;
	}

	public void addPart(String name, ContentBody body) {
		builder.addPart(name, body);
		// Drops the built body so the next use rebuilds it with the new part.
		entity = null;
	}

	private HttpEntity entity() {
		// Built on first use and then reused by every delegating method below.
		if (entity == null) {
			entity = builder.build();
		}
		return entity;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		entity().writeTo(new FilterOutputStream(out) {
			// The counter belongs to the wrapper made by one writeTo call, so a second write
			// starts again from 0.
			private long transferred;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Writes the whole array in one call instead of FilterOutputStream's byte-by-byte
				// default, then reports the running total, e.g. 4096 and then 8192.
				out.write(b, off, len);
				transferred += len;
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				// Single bytes are counted too, so the total matches every byte written.
				out.write(b);
				transferred++;
				listener.transferred(transferred);
			}
		});
	}

	@Override
	public boolean isRepeatable() {
		// Like the other delegating methods, this builds the body if it has not been built yet.
		return entity().isRepeatable();
	}

	@Override
	public boolean isChunked() {
		return entity().isChunked();
	}

	@Override
	public long getContentLength() {
		return entity().getContentLength();
	}

	@Override
	public Header getContentType() {
		return entity().getContentType();
	}

	@Override
	public Header getContentEncoding() {
		return entity().getContentEncoding();
	}

	@Override
	public InputStream getContent() throws IOException {
		return entity().getContent();
	}

	@Override
	public boolean isStreaming() {
		return entity().isStreaming();
	}

	@Override
	@Deprecated
	public void consumeContent() throws IOException {
		entity().consumeContent();
	}
}
