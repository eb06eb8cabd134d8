<%@ page contentType="text/javascript; charset=UTF-8" %>
(function() {
	var names = "${namespace}".split("."), o = window;
	for (var i = 0; i < names.length - 1; i++) {
		o = o[names[i]] = o[names[i]] || {};
	}
	o[names[names.length - 1]] = ${messages};
})();
