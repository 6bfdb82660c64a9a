package gr.ralmetix.btagcommunicationapi.commands;

import java.io.InputStream;

/**
 * This generic class represents an abstract B-Tag communication command.
 *
 * @param <T> a generic type representing a valid data structure as part of this specific command's packet
 */
public abstract class BLiveTagCommand<T> {
	protected byte commandType;
	protected T data;
	
	/**
	 * This constructor will initialize the <code>commandType</code> field only;
	 * subclasses read their own data from <code>rawInput</code>
	 *
	 * @param commandType the initial command type which will be stored in the <code>commandType</code> variable
	 * @param rawInput    the input bytes, not read here
	 */
	public BLiveTagCommand(byte commandType, InputStream rawInput) {
		this.commandType = commandType;
	}
	
	/**
	 * This constructor will initialize the <code>commandType</code> field
	 * and will bind the input <code>data</code> to the class's <code>data</code> instance
	 *
	 * @param commandType  the initial command type which will be stored in the <code>commandType</code> variable
	 * @param data         function argument <code>data</code> will be stored in the <code>data</code> variable
	 */
	public BLiveTagCommand(byte commandType, T data) {
		this.commandType = commandType;
		this.data = data;
	}

	/**
	 * This method will attempt to convert the command to a byte array, so it
	 * can be sent via the B-Tag's communication protocol.
	 */
	public abstract byte[] getBytes();
	
	/**
	 * @return <code>commandType</code> variable
	 */
	public byte getCommandType() {
		return commandType;
	}

	/**
	 * Set the value <code>commandType</code> variable
	 *
	 * @param commandType new variable value
	 */
	public void setCommandType(byte commandType) {
		this.commandType = commandType;
	}

	/**
	 * @return <code>data</code> instance value
	 * @see #data
	 */
	public T getData() {
		return data;
	}
	
	/**
	 * set the value of <code>data</code> instance
	 *
	 * @param data new instance value
	 */
	public void setData(T data) {
		this.data = data;
	}
}
