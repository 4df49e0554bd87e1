package com.ralrolor.mobihelp.exception;

public class PermissionNotGrantedException extends SecurityException {

	public PermissionNotGrantedException(String permission) {
		// The argument is the permission name shown in the message.
		super("Permission required by Mobihelp SDK not granted (Is " + permission + " permission present in your manifest? )");
	}

}
