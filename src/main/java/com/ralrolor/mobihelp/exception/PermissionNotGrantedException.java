package com.ralrolor.mobihelp.exception;

public class PermissionNotGrantedException extends SecurityException {

	public PermissionNotGrantedException(String string) {
		// The argument is the permission name shown in the message.
		super("Permission required by Mobihelp SDK not granted (Is " + string + " permission present in your manifest? )");
	}

}
