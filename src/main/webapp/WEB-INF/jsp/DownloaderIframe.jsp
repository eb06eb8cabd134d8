<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<body onload="document.forms.download.submit()">
<form name="download" method="post" action="${pageContext.request.contextPath}/installerDownload"></form>
</body>
</html>
