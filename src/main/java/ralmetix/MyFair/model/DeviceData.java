package ralmetix.MyFair.model;

import com.google.gson.annotations.Expose;

/**
 * The phone sent inside ActivationData when a device is activated. The capitalized field names
 * are the JSON keys.
 */
public class DeviceData {

	@Expose
	private String Brand;
	@Expose
	private String Manufacturer;
	@Expose
	private String Model;
	@Expose
	private String MobileOS;
	@Expose
	private String VersionSDK;
	@Expose
	private String VersionRelease;

	public void setBrand(String brand) {
		Brand = brand;
	}

	public void setManufacturer(String manufacturer) {
		Manufacturer = manufacturer;
	}

	public void setModel(String model) {
		Model = model;
	}

	public void setMobileOS(String mobileOS) {
		MobileOS = mobileOS;
	}

	public void setVersionSDK(String versionSDK) {
		VersionSDK = versionSDK;
	}

	public void setVersionRelease(String versionRelease) {
		VersionRelease = versionRelease;
	}
}
