<%@ page buffer="none" import="db.Request,mosaic.MOSAIC,web.NavList" %><%
Request r = (Request)request.getAttribute("request");
r.site.writePageOpen("Documents", r);
MOSAIC.writeDocumentsPageMainDocs(new NavList(r.writer), r);
MOSAIC.writeDocumentsPageGroupDocs(r);
r.close();
%>
