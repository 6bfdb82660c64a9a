/*
 * Carries the outcome of one cache call: the commands, the raw response text, a success flag, any
 * exception and a DataDiff. Callers fill it through the constructor or the setters.
 */
package ralmetix.AndroidHelper.cache;

public class CacheOperationResult {
	private Command[] commands;
	private String operationResultRaw;
	/**
	 * Starts true, so a result built with the no-argument constructor counts as successful until
	 * set otherwise.
	 */
	private boolean cacheCallSuccessful = true;
	private Exception exception;
	private DataDiff<?, ?> data;

	public CacheOperationResult() {
	}

	public <T, TID> CacheOperationResult(Command[] commands, String operationResultRaw,
	                                     boolean cacheCallSuccessful, DataDiff<T, TID> data) {
		this.commands = commands;
		this.operationResultRaw = operationResultRaw;
		this.cacheCallSuccessful = cacheCallSuccessful;
		this.data = data;
	}

	public Command[] getCommands() {
		return this.commands;
	}

	public void setCommands(Command[] commands) {
		this.commands = commands;
	}

	public String getOperationResultRaw() {
		return this.operationResultRaw;
	}

	public void setOperationResultRaw(String operationResultRaw) {
		this.operationResultRaw = operationResultRaw;
	}

	public boolean isCacheCallSuccessful() {
		return this.cacheCallSuccessful;
	}

	public void setCacheCallSuccessful(boolean cacheCallSuccessful) {
		this.cacheCallSuccessful = cacheCallSuccessful;
	}

	/**
	 * The caller picks T and TID, and nothing checks them; a wrong choice surfaces as a
	 * ClassCastException later, where elements are used.
	 */
	@SuppressWarnings("unchecked")
	public <T, TID> DataDiff<T, TID> getData() {
		return (DataDiff<T, TID>) data;
	}

	public <T, TID> void setData(DataDiff<T, TID> data) {
		this.data = data;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
