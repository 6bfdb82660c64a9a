package ralmetix.AndroidHelper.webservices;

import com.google.gson.annotations.Expose;

/**
 * Error part of the response envelope: {"Code":int,"Message":string}.
 */
public class OperationError {
	@Expose
	private int code;
	@Expose
	private String message;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
