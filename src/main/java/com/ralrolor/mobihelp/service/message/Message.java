/*
 * Empty marker type that both Request and Response extend.
 */
package com.ralrolor.mobihelp.service.message;

public interface Message {
}
