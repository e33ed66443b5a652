<%@ page import="it.norvitra.commons.utils.PagerBean" %>
<%@ taglib uri="http://norvitra.it/puma" prefix="puma" %>
<%
	session.setAttribute("user", it.norvitra.puma.core.PumaManagerFactory.getPumaManager().getUser(request.getRemoteUser()));
	request.setAttribute("pager", new PagerBean(new PagerBean.Item("?p=1", "prev", false),
			new PagerBean.Item[] { new PagerBean.Item("?p=1", "1", false), new PagerBean.Item("?p=2", "2", true) },
			new PagerBean.Item("?p=3", "next", false)));
%>
<puma:attribute entity="profile" attribute="color" blank="true" value="blue"/>
<puma:attribute entity="profile" attribute="size" value=""/>
<puma:attribute entity="profile" attribute="note" value="typed"/>
<puma:attribute entity="profile" attribute="company" value=""/>
<puma:attribute entity="profile" attribute="color"/>
<puma:attribute entity="profile" attribute="division"/>
<puma:message-board>msg=<%= message %>;</puma:message-board>
<puma:messages-present>messages present</puma:messages-present>
<puma:pager name="pager" size="sm"/>
<puma:pager name="missing"/>
