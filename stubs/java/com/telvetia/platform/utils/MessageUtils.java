// Stand-in for the maker's platform library (com.telvetia.platform): localized messages.
package com.telvetia.platform.utils;

import org.springframework.context.MessageSource;

import java.util.Locale;

/**
 * Bean reading localized texts from a Spring MessageSource.
 */
public class MessageUtils {
	private MessageSource messageSource;

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * @throws org.springframework.context.NoSuchMessageException when the code has no text
	 */
	public String getMessage(Locale locale, String code) {
		return messageSource.getMessage(code, null, locale);
	}
}
