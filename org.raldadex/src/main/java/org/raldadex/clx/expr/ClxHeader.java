/*
 * The header of a rule, a macro or a macro file: lists of author, description and comment
 * texts.
 */
package org.raldadex.clx.expr;

import java.util.List;

public class ClxHeader {

	private final List authors;
	private final List descriptions;
	private final List comments;

	public ClxHeader(List authors, List descriptions, List comments) {
		this.authors = authors;
		this.descriptions = descriptions;
		this.comments = comments;
	}

}
