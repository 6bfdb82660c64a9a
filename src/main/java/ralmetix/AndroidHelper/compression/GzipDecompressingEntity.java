package ralmetix.AndroidHelper.compression;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Wraps a gzip-encoded entity so that callers read the ungzipped bytes.
 */
public class GzipDecompressingEntity extends DecompressingEntity {

	/**
	 * Creates a new {@link GzipDecompressingEntity} which will wrap the
	 * specified {@link org.apache.http.HttpEntity}.
	 *
	 * @param entity
	 *            the non-null {@link org.apache.http.HttpEntity} to be wrapped
	 */
	public GzipDecompressingEntity(final HttpEntity entity) {
		super(entity);
	}

	/**
	 * GZIPInputStream reads the gzip header in its constructor, so a malformed header throws here
	 * instead of on the first read.
	 */
	@Override
	InputStream decorate(final InputStream wrapped) throws IOException {
		return new GZIPInputStream(wrapped);
	}

	public Header getContentEncoding() {

		/* This HttpEntityWrapper has dealt with the Content-Encoding. */
		return null;
	}

	@Override
	public long getContentLength() {

		/* length of ungzipped content is not known */
		return -1;
	}

}
