<%@ page import="it.norvitra.commons.utils.PagerBean" %>
<%@ taglib uri="http://norvitra.it/puma" prefix="puma" %>
<%
	session.setAttribute("user", it.norvitra.puma.core.PumaManagerFactory.getPumaManager().getUser(request.getRemoteUser()));
	request.setAttribute("w8pager", new PagerBean(new PagerBean.Item("?p=1", "prev", false),
			new PagerBean.Item[] { new PagerBean.Item("?p=1", "w8p1", false), new PagerBean.Item("?p=2", "w8p2", true) },
			new PagerBean.Item("?p=3", "next", false)));
%>
<puma:attribute entity="w8e" attribute="w8list" blank="true" value="w8b"/>
<puma:attribute entity="w8e" attribute="w8one" value=""/>
<puma:attribute entity="w8e" attribute="w8none" value="w8typed"/>
<puma:attribute entity="w8e" attribute="company" value=""/>
<puma:message-board>msg=<%= message %>;</puma:message-board>
<puma:messages-present>w8present</puma:messages-present>
<puma:pager name="w8pager" size="sm"/>
<puma:pager name="w8missing"/>
