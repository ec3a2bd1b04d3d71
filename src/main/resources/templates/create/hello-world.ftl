// A first model, written with the helpers of bp-base (bthread, request, waitFor, block, select...).
// "provengo sample" samples its runs.
bthread("hello world", function () {
    request(Event("Hello"));
    select("Greet").from(GREETED);
});
