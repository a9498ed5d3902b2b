// Location rules for the location manager. Each function gets the manager's state as a JSON
// string: { "locationMgrConfig": <locationMgr config>, "gameState": { ... } }.

function locationConfig(input) {
    var locations = (input.locationMgrConfig && input.locationMgrConfig.locations) || {};
    return locations[input.gameState.locationToCheck];
}

// A configured location shows while the location manager is enabled (or the location is
// forced) and, when it has a "minLevel", once the reported level reaches it. Whether the SDK is
// ready is left to the location manager, so isLocationReadyIgnorePsdkReadyness keeps working.
function isLocationReady(serialized) {
    var input = JSON.parse(serialized);
    var state = input.gameState;
    var location = locationConfig(input);
    if (!location) {
        return { show: false, reason: "location is not configured", code: "notConfigured" };
    }
    if (!state.locationMgrEnabled && !location.forceShow) {
        return { show: false, reason: "location manager is disabled", code: "disabled" };
    }
    if (location.minLevel && !(state.checkLevel && state.currentLevel >= location.minLevel)) {
        return { show: false, reason: "level is below " + location.minLevel, code: "level" };
    }
    return { show: true, reason: "", code: "ok" };
}

// The first source configured for the location serves it.
function getNextSource(serialized) {
    var location = locationConfig(JSON.parse(serialized));
    var sources = (location && location.source) || [];
    return { source: sources.length > 0 ? sources[0] : "none" };
}
