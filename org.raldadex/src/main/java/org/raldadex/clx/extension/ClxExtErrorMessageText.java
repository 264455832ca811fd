/*
 * A literal piece of an error message.
 */
package org.raldadex.clx.extension;

public class ClxExtErrorMessageText {

	private final String text;

	public ClxExtErrorMessageText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

}
