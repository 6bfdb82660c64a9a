package ralmetix.AndroidHelper.cache;

/**
 * Per-item checksum element of ArrayChecksum (T is the item id type). Nothing in the callers
 * builds or reads one.
 */
public class DataChecksum<T> {
}
