/* Stand-in for Tapjoy's error (see Tapjoy.java); the app only passes it on. */
package com.tapjoy;

public class TJError {
}
