/*
 * Conditional tag that includes its body once, unbuffered, when the shared message board has at
 * least one active message, and skips it otherwise.
 */
package it.norvitra.puma.taglib;

import it.norvitra.puma.plugin.MessageBoard;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MessagesPresentTag extends BodyTagSupport {

	private Iterator iterator;
	private String name="message";

	public int doStartTag() throws JspException {
		
		Collection messages = MessageBoard.getInstance().getActiveMessages();
		if (messages.isEmpty())
			return SKIP_BODY;
		else {
			return EVAL_BODY_INCLUDE;
		}
	}
}
