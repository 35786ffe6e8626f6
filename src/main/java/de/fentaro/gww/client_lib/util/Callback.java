package de.fentaro.gww.client_lib.util;

public interface Callback<T> {

	/**
	 * Call the callback function after the operation finished.
	 * @param result result of the operation (attention: result can be null)
	 */
	public void call(T result);
}
