package ralmetix.AndroidHelper.webservices;

/**
 * Marker interface for objects that carry traffic information.
 */
public interface ITrafficObject {
	
}
