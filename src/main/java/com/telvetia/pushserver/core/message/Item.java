package com.telvetia.pushserver.core.message;

/**
 * Queue Item
 * 
 */
public interface Item {}
