/*
 * Chooses how MessageBuilder and ResponseVerifier handle the MAC key.
 */
package com.jalsafen.utils.json.parser;

public enum MacType {
	MSG_MAC_TYPE_LOGIN, MSG_MAC_TYPE_UNLOGIN;
}
