<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<head>
<title>Talveno desktop client</title>
<script src="${pageContext.request.contextPath}/js/messages.js"></script>
<script src="${pageContext.request.contextPath}/js/init.js"></script>
<script src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script src="${pageContext.request.contextPath}/dwr/interface/RegistrationService.js"></script>
<script>
function register() {
	var f = document.forms.registration, errors = document.getElementById("errors");
	errors.innerHTML = "";
	RegistrationService.register({firstName: f.firstName.value, lastName: f.lastName.value,
			email: f.email.value, organization: f.organization.value}, {
		callback: function() {
			document.getElementById("downloader").src = "${pageContext.request.contextPath}/downloader";
		},
		exceptionHandler: function(message, exception) {
			var list = (exception && exception.fieldErrors) || [{code: message}];
			for (var i = 0; i < list.length; i++) {
				var li = document.createElement("li");
				li.textContent = Talveno.messages[list[i].code] || list[i].code;
				errors.appendChild(li);
			}
		}
	});
	return false;
}
</script>
</head>
<body>
<h1>Talveno desktop client, build ${buildNumber}</h1>
<p id="action"><spring:escapeBody htmlEscape="true">${action}</spring:escapeBody></p>
<p id="subscription">Channel: <spring:escapeBody htmlEscape="true">${registration.channelName}</spring:escapeBody>,
	provider: <spring:escapeBody htmlEscape="true">${registration.providerUrl}</spring:escapeBody>,
	user: <spring:escapeBody htmlEscape="true">${registration.username}</spring:escapeBody></p>
<p id="error"><spring:escapeBody htmlEscape="true">${errorKey}</spring:escapeBody></p>
<form name="registration" onsubmit="return register()">
	<p>First name <input name="firstName"
		value="<spring:escapeBody htmlEscape="true">${registration.firstName}</spring:escapeBody>"></p>
	<p>Last name <input name="lastName"
		value="<spring:escapeBody htmlEscape="true">${registration.lastName}</spring:escapeBody>"></p>
	<p>Email <input name="email"
		value="<spring:escapeBody htmlEscape="true">${registration.email}</spring:escapeBody>"></p>
	<p>Organization <input name="organization"
		value="<spring:escapeBody htmlEscape="true">${registration.organization}</spring:escapeBody>"></p>
	<p><input type="submit" value="Register and download the ${osDependentResourceSuffix == 'mac' ? 'Mac' : 'Windows'} installer"></p>
</form>
<script>
(function(f) {
	f.firstName.maxLength = Talveno.MAX_FIRST_NAME_LENGTH;
	f.lastName.maxLength = Talveno.MAX_LAST_NAME_LENGTH;
	f.email.maxLength = Talveno.MAX_EMAIL_LENGTH;
	f.organization.maxLength = Talveno.MAX_ORGANIZATION_LENGTH;
})(document.forms.registration);
</script>
<ul id="errors"></ul>
<iframe id="downloader" style="display:none"></iframe>
</body>
</html>
