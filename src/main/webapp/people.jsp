<%@ page buffer="none" import="db.Request,db.ViewState" %><%
Request r = (Request)request.getAttribute("request");
r.site.writePageOpen("People", r);
ViewState.setBaseFilter("people", "coho AND active", r);
r.site.newView("people", r).writeComponent();
r.close();
%>
