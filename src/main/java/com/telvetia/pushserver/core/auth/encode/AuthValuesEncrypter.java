/*
 * Wraps the platform AES encrypter built from a given salt and turns any failure into a
 * PlatformException with the AUTH error code. Failures in construction, encryption and decryption
 * carry 13005, 13006 and 13007. Authentication builds one in init with AESPassword.getPassword().
 */
package com.telvetia.pushserver.core.auth.encode;

import com.telvetia.platform.encrypt.AESEncrypter;
import com.telvetia.platform.encrypt.Encrypter;
import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;

public class AuthValuesEncrypter
{
	private Encrypter encrypter;
	
	public AuthValuesEncrypter(String salt) throws PlatformException
	{
		try
		{
			// Any failure here, including a bad salt, surfaces as error 13005.
			encrypter = new AESEncrypter(salt);

		}
		catch (Exception e)
		{
			throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.AUTH, (short)13005, e);
		}
		
	}
	
	/**
	 * 
	 * 평문을 암호화.
	 * @param data String 인증키.
	 * @return 암호화된 인증키.
	 */
	public String encrypt(String data) throws PlatformException 
	{
		// The empty default is never returned, because a failed encryption throws instead.
		String encryptedString = "";
		try
		{
			encryptedString = encrypter.encrypt(data);
		}
		catch (Exception e)
		{
			throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.AUTH, (short)13006, e);
		}
		return encryptedString;
	}
	
	/**
	 * 암호화된 데이터를 평문으로 변경함.
	 * @param encryptString String 암호화된 데이터.
	 * @return 평문.
	 * @throws PlatformException
	 */
	public String decrypt(String encryptString) throws PlatformException 
	{
		// As in encrypt, a failure throws, so the empty default is never returned.
		String decryptedString = "";
		try
		{
			decryptedString = encrypter.decrypt(encryptString);
		}
		catch (Exception e)
		{
			throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.AUTH, (short)13007, e);
		}
		return decryptedString;
	}
}
