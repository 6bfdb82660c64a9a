/*
 * Envelope for a web service reply holding an error, a success flag and a typed payload, all
 * marked @Expose so that a Gson built by GsonUtils.createGson includes them.
 */
package ralmetix.AndroidHelper.webservices;

import com.google.gson.annotations.Expose;

public class OperationResult<T> {

	public OperationResult()
	{
		
	}

	
	@Expose
	private OperationError error;
	@Expose
	private boolean oK;
	@Expose
	private T data;
	
	public OperationResult(OperationError error, boolean oK, T data) {
		super();
		this.error = error;
		this.oK = oK;
		this.data = data;
	}
	
	public OperationError getError() {
		return error;
	}
	public void setError(OperationError error) {
		this.error = error;
	}
	public boolean isoK() {
		return oK;
	}
	public void setoK(boolean oK) {
		this.oK = oK;
	}
	public T getData() {
		return data;
	}
	public void setData(T data) {
		this.data = data;
	}
	
}
