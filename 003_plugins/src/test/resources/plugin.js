#include "@DIR@/included.js"
var helper;
var dir;
var greeting;
var timer;
var tickUser;
var ticks = 0;

function pluginInit(params) {
	helper = Plugin.getPluginHelper();
	dir = params.get("Dir");
	greeting = params.get("Greeting");
}

function pluginRequest(params) {
	var method = params.get("Method");
	var user = params.get("ExecutingUserName");
	if (method == "Echo") {
		reply(user, "Echo", params.get("Text") + " from " + greeting);
	} else if (method == "Interval") {
		tickUser = user;
		timer = Plugin.setInterval("tick", 0, 100);
	} else if (method == "LoadVars") {
		var config = new java.util.HashMap();
		var variables = new java.util.HashMap();
		variables.put("sent", "a b");
		config.put("Url", params.get("Url"));
		config.put("Method", params.get("HttpMethod"));
		config.put("Callback", "loaded");
		config.put("Variables", variables);
		config.put("CallID", user);
		Plugin.loadVars(config);
	} else if (method == "Helper") {
		var room = "<Zone><Name>Lobby</Name></Zone><Room><Name>Made</Name><Capacity>-1</Capacity><Plugin><Name>Script</Name></Plugin></Room>";
		var results = new java.util.HashMap();
		results.put("created", "" + helper.createRoom(room));
		results.put("moved", "" + helper.moveToRoom(user, "Lobby", "Made", null, false));
		helper.createRoomVariable("Lobby", "Made", false, "topic", "plugins");
		helper.createUserVariable(user, "mood", "fine");
		helper.sendPublicMessageToRoom("Lobby", "Made", "public from plugin", null);
		results.put("server", helper.callRemotePlugin("Script", new java.util.HashMap()).get("answer"));
		results.put("xml", XmlHelper.getAction("<XmlDoc><Action>Built</Action></XmlDoc>"));
		results.put("room", helper.callRemoteRoomPlugin("Lobby", "Made", "Script", new java.util.HashMap()).get("callRemoteRoomPlugin_exectionStatus"));
		helper.sendPrivateMessgeToMany(["gone", user], "Helper", results);
	} else if (method == "Stats") {
		reply(user, "Stats", helper.getPhysicalMemoryAvailable() + " " + helper.getCpuPercentUsed());
	} else if (method == "Fail") {
		throw "failing on purpose";
	}
}

function tick() {
	ticks++;
	reply(tickUser, "Tick", "" + ticks);
	if (ticks == 2) {
		timer.cancel();
	}
}

function loaded(success, results, callId) {
	reply(results.get("CallID"), "Loaded", results.get("a") + "," + results.get("EntireString"));
}

function pluginInterop(params) {
	var results = new java.util.HashMap();
	results.put("answer", "42");
	return results;
}

function pluginUserEnter(name, number) {
	helper.sendRawPublicMessage("entered " + name);
}

function pluginUserExit(name, number) {
	helper.sendRawPublicMessage("left " + name);
}

function pluginDestroy() {
	if (dir != null) {
		helper.writeFile(dir + "/destroyed.txt", "destroyed", false);
	}
}
