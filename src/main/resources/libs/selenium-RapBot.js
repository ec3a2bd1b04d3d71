/*
 * selenium-RapBot: run in the page by the PatchForRap event (WebDriver executeScript), which then waits until
 * "return RapBot.busy;" answers false. It sets up window.RapBot once per page: busy is true while a request of
 * the page to its server (XMLHttpRequest, as RAP's client sends them) is pending.
 */
if (!window.RapBot) {
    window.RapBot = {busy: false, pending: 0};
    var send = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.send = function () {
        var bot = window.RapBot;
        bot.pending++;
        bot.busy = true;
        this.addEventListener("loadend", function () {
            bot.pending--;
            bot.busy = bot.pending > 0;
        });
        return send.apply(this, arguments);
    };
}
