// Stand-in for the maker's platform library (com.telvetia.platform): symmetric text encryption.
package com.telvetia.platform.encrypt;

public interface Encrypter {

	String encrypt(String data) throws Exception;

	String decrypt(String encrypted) throws Exception;
}
