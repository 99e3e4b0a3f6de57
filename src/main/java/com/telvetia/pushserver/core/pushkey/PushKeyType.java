/*
 * Carries no codes, so only the constant names tell the kinds apart.
 */
package com.telvetia.pushserver.core.pushkey;

/**
 * Kind of a push key: the server's own key, a GCM or APNS token, or both tokens.
 */
public enum PushKeyType {
	PPC, GCM, APNS, GCMAPNS
}
