function reply(user, message, text) {
	var variables = new java.util.HashMap();
	variables.put("Text", text);
	helper.sendPrivateMessage(user, message, variables);
}
