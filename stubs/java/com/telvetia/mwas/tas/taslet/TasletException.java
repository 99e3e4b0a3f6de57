// Stand-in for the maker's TAS library (com.telvetia.mwas.tas): failure of a taslet.
package com.telvetia.mwas.tas.taslet;

public class TasletException extends Exception {
	private static final long serialVersionUID = 1L;

	public TasletException(Throwable cause) {
		super(cause);
	}

	public TasletException(String message) {
		super(message);
	}
}
