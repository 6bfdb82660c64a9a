/*
 * Adapts httpclient's DecompressingEntity, which asks an InputStreamFactory for the decoding
 * stream, to the abstract decorate method of a subclass.
 */
package ralmetix.AndroidHelper.compression;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.InputStreamFactory;

/**
 * Base of the decompressing entities: httpclient's DecompressingEntity does the stream handling,
 * and the subclass's decorate supplies the decoder.
 */
public abstract class DecompressingEntity extends org.apache.http.client.entity.DecompressingEntity {

	public DecompressingEntity(final HttpEntity entity) {
		this(entity, new Decorator());
	}

	private DecompressingEntity(final HttpEntity entity, final Decorator decorator) {
		super(entity, decorator);
		// The Decorator is built before super() because this cannot be used in that call's
		// arguments; its back-reference is filled here, and create must not run before this line.
		decorator.entity = this;
	}

	abstract InputStream decorate(final InputStream wrapped) throws IOException;

	private static class Decorator implements InputStreamFactory {
		private DecompressingEntity entity;

		@Override
		public InputStream create(final InputStream wrapped) throws IOException {
			return entity.decorate(wrapped);
		}
	}
}
