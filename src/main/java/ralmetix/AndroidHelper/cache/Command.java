package ralmetix.AndroidHelper.cache;

/**
 * A server instruction sent along with checksum replies. It is handed on to the caller in
 * CacheOperationResult; nothing reads inside it.
 */
public class Command {
}
