/*
 * rest: calls REST endpoints. Summoned by //@provengo summon rest.
 * Its events carry lib: "REST" and the call (RESTActuator): method, url, header and parameters (name to a text
 * or an array of texts), body, expectedReturnCodes, and an optional validateResponseFunction(response, tool)
 * that fails the test by returning false (response.get("body"), "code", "headers", "version").
 */
const REST = {
    /** The event of a call; options: header, parameters, body, expectedReturnCodes, validateResponseFunction, name. */
    Event: function (method, url, options) {
        const opts = options || {};
        const data = {lib: "REST", method: method, url: url, header: opts.header || {}, parameters: opts.parameters || {},
            body: opts.body || "", expectedReturnCodes: opts.expectedReturnCodes || [200]};
        if (opts.validateResponseFunction) {
            data.validateResponseFunction = opts.validateResponseFunction;
        }
        return bp.Event(opts.name || (method + " " + url), data);
    },
    /** Makes the call. */
    call: function (method, url, options) {
        return request(REST.Event(method, url, options));
    }
};
