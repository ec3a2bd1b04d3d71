// bp-base: the helpers every model may use (a note for AI code completion; the library is built in).
// bthread(name, function () {...}) starts a b-thread; Event(name[, data]) makes an event; Any(name) matches events by name.
// request(events), waitFor(events), block(events) and sync({request, waitFor, block}) synchronize with the other b-threads;
// request and waitFor return the selected event.
// maybe(name) returns true or false; choose(a, b, ...) and select(name).from([a, b, ...]) return one of the options.
// inParallel(f1, f2, ...) runs the functions in parallel b-threads and returns when all are done.
// Example:
//   bthread("login", function () {
//       request(Event("Login"));
//       if (maybe("remember me")) request(Event("Store cookie"));
//   });
