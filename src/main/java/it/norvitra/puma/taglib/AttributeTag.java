/*
 * Custom tag that writes the HTML form field for one attribute of an entity. Non-admin users
 * looking at one of three permission attributes that already hold a value get read-only text plus
 * a hidden input. Otherwise the attribute's allowed values decide the form: none gives a free text
 * box, one gives fixed text with a hidden code, several give a select list.
 */
package it.norvitra.puma.taglib;

import it.norvitra.puma.core.AttributeValue;
import it.norvitra.puma.core.PumaManager;
import it.norvitra.puma.core.PumaManagerFactory;
import it.norvitra.puma.core.User;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class AttributeTag extends TagSupport {

	
	/**
	 * entity and attribute select the allowed values; value is the preselected or shown value;
	 * blank adds an empty first option; the two CSS classes style the editable and read-only
	 * forms.
	 */
	private String entity;
	private String attribute;
	private boolean blank;
	private String value;
	private String cssClass;
	private String cssAltClass;
	
	public int doStartTag() throws JspException {
		HttpServletRequest request  = (HttpServletRequest) pageContext.getRequest();
		PumaManager puma = PumaManagerFactory.getPumaManager();
		// A local copy, so filling it from the user leaves the value field unchanged.
		String value = this.value;
		Map enviorment = puma.getEnviorment();
		// Names of the permission attributes; a missing key yields null, and
		// equalsIgnoreCase(null) is false, so it matches nothing.
		String permissionP1 = (String)enviorment.get("permission.p1");
		String permissionP2 = (String)enviorment.get("permission.p2");
		String permissionP3 = (String)enviorment.get("permission.p3");

		boolean disabled = false;
		if (!request.isUserInRole("pumaadmin")) {
			if (attribute.equalsIgnoreCase(permissionP1) || attribute.equalsIgnoreCase(permissionP2) || attribute.equalsIgnoreCase(permissionP3)) {
				// The session attribute "user" is expected to be present for non-admin users on
				// these attributes.
				User user = (User)request.getSession().getAttribute("user");
				if (user.get(attribute)!=null && !"".equals((String)user.get(attribute))) {
					disabled = true;
					// A value given to the tag wins; only a null or blank one is replaced by the
					// user's stored value.
					if (value==null || "".equals(value.trim()))
						value = (String)user.get(attribute);
				}
			}
		}

		try {
			JspWriter out = pageContext.getOut();
			
			if (disabled) {
				if (StringUtils.isNotEmpty(cssAltClass))
					out.println("<p class=\""+cssAltClass+"\">"+StringEscapeUtils.escapeHtml(value)+"</p>");
				else
					out.println(StringEscapeUtils.escapeHtml(value));
				out.println("<input type=\"hidden\" name=\""+attribute+"\" value=\""+StringEscapeUtils.escapeHtml(value)+"\">");
			}
			else {
				Collection attributes = puma.getAttributeValues(entity, attribute);
				if (!attributes.isEmpty()) {
					// i is the count that picks the layout; j counts items written so the blank
					// option appears once, before the first option.
					int i = attributes.size();
					int j=0;
					if (i>1) {
						if (StringUtils.isNotEmpty(cssClass))
							out.println("<select class=\""+cssClass+"\" name=\""+attribute+"\">");
						else
							out.println("<select class=\"textInput\" style=\"width:200\" style=\"width:100;\" name=\""+attribute+"\">");
					}
					Iterator iter = attributes.iterator();
					while (iter.hasNext()) {
						AttributeValue attr = (AttributeValue)iter.next();
						// Single value: its description is shown as text and its code is sent in a
						// hidden input named after the value's own attribute.
						if (i==1) {
							out.println(attr.getDescription());
							out.println("<input type=\"hidden\" name=\""+attr.getAttribute()+"\" value=\""+attr.getCode()+"\">");
						}
						else {
							if (isBlank() && j==0)
								out.println("<option value=\"\"></option>");
								
							String valueSelected = "";
							// A value preselects an option by matching either its description or
							// its code.
							if (StringUtils.equals(value, attr.getDescription()))
								valueSelected = "selected";
							else
								if (StringUtils.equals(value, attr.getCode()))
									valueSelected = "selected";							
							out.println("<option value=\""+attr.getCode()+"\""+valueSelected+">"+attr.getDescription()+"</option>");
						}
						j++;
					}
					if (i>1)
						out.println("</select>");
				}
				else {
					if (StringUtils.isNotEmpty(cssClass))
						out.println("<input type=\"text\" class=\""+cssClass+"\" name=\""+attribute+"\" id=\"attribute."+attribute+"\" value=\""+StringEscapeUtils.escapeHtml(value)+"\" size=\"50\">");
					else
						out.println("<input type=\"text\" style=\"width:200\" class=\"textInput\" name=\""+attribute+"\" id=\"attribute."+attribute+"\" value=\""+StringEscapeUtils.escapeHtml(value)+"\" size=\"50\">");
				}
			}
		} catch (IOException e) {
			// Write failures are rethrown as JspException so the JSP error handling sees them.
			throw new JspException(e);
		}
		return SKIP_BODY;
	}
	
	public String getAttribute() {
		return attribute;
	}
	public String getEntity() {
		return entity;
	}
	public void setAttribute(String string) {
		attribute = string;
	}
	public void setEntity(String string) {
		entity = string;
	}
	public boolean isBlank() {
		return blank;
	}

	public void setBlank(boolean b) {
		blank = b;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String string) {
		value = string;
	}
	
	
	public String getCssClass() {
		return cssClass;
	}
	
	
	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}
	
	public String getCssAltClass() {
		return cssAltClass;
	}
	
	public void setCssAltClass(String cssAltClass) {
		this.cssAltClass = cssAltClass;
	}
	
}
