/* Stand-in for Tapjoy's action request (see Tapjoy.java); the app only passes it on. */
package com.tapjoy;

public interface TJActionRequest {
}
