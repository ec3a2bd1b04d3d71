// Constraints (a note for AI code completion): a constraint is a b-thread that blocks the events a run must not have.
// bthread(name, function () { waitFor(A); block(B); }) forbids B after A; block(B) alone forbids B for good;
// sync({waitFor: A, block: B}) forbids B until A. They are written with the helpers of bp-base.
// Example:
//   bthread("no logout before login", function () {
//       sync({waitFor: Event("Login"), block: Event("Logout")});
//   });
