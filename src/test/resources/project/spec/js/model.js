// The tests' example model: two b-threads and a choice.
bthread("user", function () {
    request(Event("login"));
    if (maybe("remember me")) {
        request(Event("store cookie"));
    }
    request(Event("logout"));
});

bthread("audit", function () {
    waitFor(Event("login"));
    request(Event("audit entry"));
});
