/*
 * Holds an error code and an optional message that the request classes pass to their failure
 * callbacks; the code may be any int, not only the constants below.
 */
package com.garsavo.tubebox.net;

public class MBError {
	// Common error
	public static final int MB_SUCCESS = 0;
	public static final int MB_FAIL = 1;
	
	// Network error
	public static final int MB_NETWORK_ERROR = 1001;
	public static final int MB_TIMEOUT_ERROR = 1002;
	public static final int MB_SERVER_ERROR = 1003;
	
	public static final int MB_UNKNOWN = 9000;
	
	private int mCode;
	private String message;

	public MBError(int code) {
		this(code, null);
	}

	public MBError(int code, String msg) {
		mCode = code;
		message = msg;
	}

	public int getCode() {
		return mCode;
	}

	public void setCode(int code) {
		mCode = code;
	}

	/**
	 * A null message is replaced by the text "null" and stored, so this never returns null.
	 */
	public String getMessage() {
		if (message == null)
			message = "null";
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
