/*
 * Checked exception that carries only a detail message, handed unchanged to Exception.
 */
package com.selsatix.myExpensePalLite;

public class CryptoHelperException extends Exception {

	public CryptoHelperException(String detailMessage) {
		super(detailMessage);
	}

	private static final long serialVersionUID = 9198874648607918125L;

}
