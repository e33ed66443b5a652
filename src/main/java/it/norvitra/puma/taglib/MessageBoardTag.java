/*
 * Repeats its body once per active message from the shared message board, exposing each message's
 * content as a page attribute under name. doStartTag takes the first message and doAfterBody the
 * rest, sharing the iterator field between calls.
 */
package it.norvitra.puma.taglib;

import it.norvitra.puma.core.Message;
import it.norvitra.puma.plugin.MessageBoard;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MessageBoardTag extends BodyTagSupport {
	
	private Iterator iterator;
	private String name="message";

	public int doStartTag() throws JspException {
		
		Collection messages = MessageBoard.getInstance().getActiveMessages();
		if (messages.isEmpty())
			return SKIP_BODY;
		else {
			iterator = messages.iterator();
			if (iterator.hasNext()) {
				Message message = (Message)iterator.next();
				pageContext.setAttribute(name, message.getContent());
				// Buffered evaluation lets doAfterBody copy each pass's output out itself.
				return EVAL_BODY_BUFFERED;
			}
			else
				return SKIP_BODY;
		}
	}

	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();
		try {
			if (body != null) {
				// Each pass's buffered output is copied to the enclosing writer and then cleared,
				// so the next message's output starts empty and nothing is written twice.
				body.writeOut(getPreviousOut());
				body.clearBody();
			}
		} catch (IOException e) {
			throw new JspTagException("IterationTag: " + e.getMessage());
		}

		if (iterator.hasNext()) {
			Message message = (Message)iterator.next();
			pageContext.setAttribute(name, message.getContent());
			return EVAL_BODY_BUFFERED;
		}
		else
			return SKIP_BODY;
	}

	public Iterator getIterator() {
		return iterator;
	}

	public void setIterator(Iterator iterator) {
		this.iterator = iterator;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
