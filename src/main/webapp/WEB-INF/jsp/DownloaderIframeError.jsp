<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<body>
<p>The installer could not be downloaded: <spring:escapeBody htmlEscape="true">${exception.message}</spring:escapeBody></p>
</body>
</html>
