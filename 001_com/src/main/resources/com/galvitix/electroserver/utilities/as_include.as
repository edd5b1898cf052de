// Functions available to every plugin script.

// Writes a message to the server's console.
function trace(message) {
	out.println(message);
}
