/*
 * Carries no behaviour; callers choose the database path by comparing against these constants.
 */
package com.telvetia.pushserver.db;

/**
 * How a cache change reaches the database: on the caller's thread, through the DB agent, or not at all.
 */
public enum Mode {
	SYNC, ASYNC, NONE
}
