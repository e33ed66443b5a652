/*
 * Declares a String scripting variable, named by the tag's name attribute or "message" by default,
 * visible only inside the tag body.
 */
package it.norvitra.puma.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MessageBoardTEI extends TagExtraInfo {

	public VariableInfo[] getVariableInfo(TagData data) {
		String name = data.getAttributeString("name");
		if(name==null) name = "message";
		VariableInfo message = new VariableInfo(name, "String", true, VariableInfo.NESTED);
		VariableInfo[] implicitVars = { message };
		return implicitVars;
	}

}
