/*
 * Declares an empty class that has no fields, methods or behavior.
 */
package com.telvetia.pushserver.scheduler;

public class ReservedMessageService {
}
