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
    var TEXT = {
        en: {
            title: 'Licence', device: 'This device: ', key: 'Licence key', activate: 'Activate', buy: 'Buy a licence',
            close: 'Close', none: 'No licence saved on this device.', valid: 'Saved licence: valid.',
            invalid: 'Saved licence: not valid.', unchecked: 'Saved licence: it cannot be checked on this device.',
            enter: 'Enter your licence key.', activating: 'Activating…', activated: 'Licence activated.',
            refused: 'Activation was refused.', unreachable: 'The licence server could not be reached.'
        },
        ar: {
            title: 'الترخيص', device: 'هذا الجهاز: ', key: 'مفتاح الترخيص', activate: 'تفعيل', buy: 'شراء ترخيص',
            close: 'إغلاق', none: 'لا يوجد ترخيص محفوظ على هذا الجهاز.', valid: 'الترخيص المحفوظ: صالح.',
            invalid: 'الترخيص المحفوظ: غير صالح.', unchecked: 'الترخيص المحفوظ: لا يمكن التحقق منه على هذا الجهاز.',
            enter: 'أدخل مفتاح الترخيص.', activating: 'جارٍ التفعيل…', activated: 'تم تفعيل الترخيص.',
            refused: 'رُفض التفعيل.', unreachable: 'تعذّر الوصول إلى خادم التراخيص.'
        }
    };
    // WebHost sets the app's language before this script runs.
    var words = TEXT[window.__veilE2Lang === 'ar' ? 'ar' : 'en'];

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
                text(SEL.saved, words.none);
                return;
            }
            return ask('verify', { payload: licence.payload, sig: licence.sig }).then(function (valid) {
                text(SEL.saved, valid === true ? words.valid : valid === false ? words.invalid : words.unchecked);
            });
        });
    }

    // The server's yes carries the licence to keep; anything else is shown and nothing is saved.
    function activate() {
        var key = byId(SEL.key).value.trim();
        if (!key) { text(SEL.status, words.enter); return; }
        text(SEL.status, words.activating);
        ask('post', { path: ACTIVATE, body: { key: key, device: device && device.id, name: device && device.name } })
            .then(function (answer) {
                var body = answer && answer.body;
                if (answer && answer.status === 200 && body && body.ok === true && body.licence) {
                    return ask('save', { value: body.licence }).then(function () {
                        text(SEL.status, words.activated);
                        return showSaved();
                    });
                }
                text(SEL.status, body && body.message ? body.message
                    : answer && answer.status ? words.refused : words.unreachable);
            });
    }

    function build() {
        var panel = document.createElement('div');
        panel.id = SEL.panel;
        panel.style.cssText = 'position:fixed;inset:0;z-index:10000;background:rgba(11,20,26,.96);color:#e9edef;'
            + 'font:14px sans-serif;padding:24px;display:flex;flex-direction:column;gap:10px;overflow:auto';
        panel.innerHTML = '<h2>' + words.title + '</h2><div id="' + SEL.device + '">' + words.device + '…</div>'
            + '<div id="' + SEL.saved + '"></div>'
            + '<input id="' + SEL.key + '" placeholder="' + words.key + '" autocomplete="off">'
            + '<button id="' + SEL.activate + '">' + words.activate + '</button><div id="' + SEL.status + '"></div>'
            + '<button id="' + SEL.buy + '">' + words.buy + '</button><button id="' + SEL.close + '">' + words.close
            + '</button>';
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
                if (identity) text(SEL.device, words.device + identity.name + ' (' + identity.id + ')');
            });
            return showSaved();
        }
    };
})();
