/*
 * Renders a pagination list from a PagerBean found as a request attribute under name: an optional
 * previous link, one entry per page item with the selected one marked active, and an optional next
 * link.
 */
package it.norvitra.puma.taglib.bootstrap;

import it.norvitra.commons.utils.PagerBean;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PagerTag extends BodyTagSupport {

	private static final long serialVersionUID = -4825416278834676020L;
	private static Log log = LogFactory.getLog(PagerTag.class);

	private String name;
	private String size;


	public int doStartTag() throws JspException {

		JspWriter out = pageContext.getOut();
		try {
			PagerBean pager = (PagerBean) pageContext.getRequest().getAttribute(name);
			if (pager==null) throw new JspException("PagerBean not found.");
			String sizeClass="";
			// Case-insensitive, so "LG" gives " pagination-lg"; any other or null size adds no
			// class.
			if ("sm".equalsIgnoreCase(size)) sizeClass=" pagination-sm";
			else if ("lg".equalsIgnoreCase(size)) sizeClass=" pagination-lg";

			out.println("<ul class=\"pagination"+sizeClass+"\">");
			if (pager.getPre()!=null) {
				String href  = pager.getPre().getHref();
				out.println("<li><a href=\""+href+"\">&laquo;</a></li>");
			}
			
			for (int i=0; i<pager.getItems().length; i++) {
				// Null slots in the item array are skipped.
				if (pager.getItems()[i]!=null) {
					if (!pager.getItems()[i].isSelected()) {
						String href = pager.getItems()[i].getHref();
						out.println("<li><a href=\""+href+"\">"+pager.getItems()[i].getLabel()+"</a></li>");
					}
					else {
						// The current page gets a "#" link, so clicking it does not load another
						// page.
						out.println("<li class=\"active\"><a href=\"#\">"+pager.getItems()[i].getLabel()+"</a></li>");
					}
				}
			}			
			
			if (pager.getPost()!=null) {
				String href = pager.getPost().getHref();
				out.println("<li><a href=\""+href+"\">&raquo;</a></li>");
			}
			out.println("</ul>");
			
		} catch (Exception e) {
			// Any failure, including a missing bean, is logged and its message written into the
			// page instead of failing the JSP; an error while writing that message is ignored, and
			// the list may be left half written.
			log.error("Error on Pager Tag.", e);
			try {
				out.println(e.getMessage());
			} catch (Exception e2) {
			}
		}

		return SKIP_BODY;
	}
	
	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}



	public String getSize() {
		return size;
	}



	public void setSize(String size) {
		this.size = size;
	}

}
