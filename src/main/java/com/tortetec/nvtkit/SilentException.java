/*
 * Adds no behaviour to ChainedException; only its type sets it apart.
 */
package com.tortetec.nvtkit;

/**
 * A ChainedException that is never written to the ErrorLog when it is made.
 */
public class SilentException extends ChainedException {
	private static final long serialVersionUID = 1L;
}
