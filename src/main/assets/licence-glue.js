// The licence screen: this device, the saved licence and whether its signature holds, activation
// by key and a buy link. Each step is a "licence" message handled by Licence.java; its answer
// comes back through window.__veilE2Licence(id, value). The screen only shows; it unlocks nothing.
(function () {
    // Injected twice (document start and the watchdog): the first copy keeps its pending requests.
    if (window.KHBLicence) return;

    // The screen's own parts, in one place; it is laid over the page's body.
    var SEL = {
        host: 'body',
        panel: 'veil-licence',
        device: 'veil-licence-device',
        saved: 'veil-licence-saved',
        key: 'veil-licence-key',
        activate: 'veil-licence-activate',
        status: 'veil-licence-status',
        buy: 'veil-licence-buy',
        close: 'veil-licence-close'
    };
    var ACTIVATE = '/api/licence/activate';
    var BUY = 'https://exampleco.example/buy';

    var pending = {};
    var count = 0;
    var device = null;

    // Sends one op and settles with the value Licence.java replies.
    function ask(op, data) {
        var id = 'lic-' + Date.now().toString(36) + '-' + (++count);
        return new Promise(function (resolve) {
            pending[id] = resolve;
            try {
                window.veilNative.postMessage(JSON.stringify({ type: 'licence', id: id, op: op, data: data || {} }));
            } catch (e) {
                delete pending[id];
                resolve(null);
            }
        });
    }

    window.__veilE2Licence = function (id, value) {
        var resolve = pending[id];
        if (!resolve) return;
        delete pending[id];
        resolve(value);
    };

    function byId(id) {
        return document.getElementById(id);
    }

    function text(id, value) {
        var el = byId(id);
        if (el) el.textContent = value;
    }

    // The saved licence and what its signature check says; below Android 13 no check runs (null).
    function showSaved() {
        return ask('load').then(function (licence) {
            if (!licence || !licence.payload || !licence.sig) {
                text(SEL.saved, 'No licence saved on this device.');
                return;
            }
            return ask('verify', { payload: licence.payload, sig: licence.sig }).then(function (valid) {
                text(SEL.saved, valid === true ? 'Saved licence: valid.'
                    : valid === false ? 'Saved licence: not valid.'
                        : 'Saved licence: it cannot be checked on this device.');
            });
        });
    }

    // The server's yes carries the licence to keep; anything else is shown and nothing is saved.
    function activate() {
        var key = byId(SEL.key).value.trim();
        if (!key) { text(SEL.status, 'Enter your licence key.'); return; }
        text(SEL.status, 'Activating…');
        ask('post', { path: ACTIVATE, body: { key: key, device: device && device.id, name: device && device.name } })
            .then(function (answer) {
                var body = answer && answer.body;
                if (answer && answer.status === 200 && body && body.ok === true && body.licence) {
                    return ask('save', { value: body.licence }).then(function () {
                        text(SEL.status, 'Licence activated.');
                        return showSaved();
                    });
                }
                text(SEL.status, body && body.message ? body.message
                    : answer && answer.status ? 'Activation was refused.' : 'The licence server could not be reached.');
            });
    }

    function build() {
        var panel = document.createElement('div');
        panel.id = SEL.panel;
        panel.style.cssText = 'position:fixed;inset:0;z-index:10000;background:rgba(11,20,26,.96);color:#e9edef;'
            + 'font:14px sans-serif;padding:24px;display:flex;flex-direction:column;gap:10px;overflow:auto';
        panel.innerHTML = '<h2>Licence</h2><div id="' + SEL.device + '">This device: …</div>'
            + '<div id="' + SEL.saved + '"></div>'
            + '<input id="' + SEL.key + '" placeholder="Licence key" autocomplete="off">'
            + '<button id="' + SEL.activate + '">Activate</button><div id="' + SEL.status + '"></div>'
            + '<button id="' + SEL.buy + '">Buy a licence</button><button id="' + SEL.close + '">Close</button>';
        document.querySelector(SEL.host).appendChild(panel);
        byId(SEL.activate).onclick = activate;
        byId(SEL.buy).onclick = function () { ask('open', { url: BUY }); };
        byId(SEL.close).onclick = function () { panel.remove(); };
    }

    window.KHBLicence = {
        show: function () {
            if (!byId(SEL.panel)) build();
            text(SEL.status, '');
            ask('device').then(function (identity) {
                device = identity;
                if (identity) text(SEL.device, 'This device: ' + identity.name + ' (' + identity.id + ')');
            });
            return showSaved();
        }
    };
})();
