// Stand-in for the maker's TAS library (com.telvetia.mwas.tas): a handler of one TAS message.
package com.telvetia.mwas.tas.taslet;

/**
 * Runs one device request. The bean named APPLICATION_ID.MESSAGE_ID handles that message.
 */
public interface Taslet {

	void execute(TasRequest request, TasResponse response) throws TasletException;
}
