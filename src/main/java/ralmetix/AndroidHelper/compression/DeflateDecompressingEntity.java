package ralmetix.AndroidHelper.compression;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.DeflateInputStream;

/**
 * Wraps a deflate-encoded entity so that callers read the inflated bytes.
 */
public class DeflateDecompressingEntity extends DecompressingEntity {

    /**
     * Creates a new {@link DeflateDecompressingEntity} which will wrap the specified
     * {@link org.apache.http.HttpEntity}.
     *
     * @param entity
     *            the non-null {@link org.apache.http.HttpEntity} to be wrapped
     */
    public DeflateDecompressingEntity(final HttpEntity entity) {
        super(entity);
    }

    /**
     * Each call wraps the given raw stream in a new decoder, and nothing is inflated until the
     * caller reads.
     */
    @Override
    InputStream decorate(final InputStream wrapped) throws IOException {
        return new DeflateInputStream(wrapped);
    }

    public Header getContentEncoding() {

        /* This HttpEntityWrapper has dealt with the Content-Encoding. */
        return null;
    }

    @Override
    public long getContentLength() {

        /* length of inflated content is not known */
        return -1;
    }

}
