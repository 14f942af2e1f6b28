/*
 * The page's side of notifications and unread counts: the page's notifications become `notify` messages for
 * the app to post, the unread count in the title becomes `badge`, chats whose unread mark went away become
 * `read`, and a tapped notification comes back through window.__veilBridge.click(id).
 */
(function () {
    'use strict';
    // Injected at document start and again by WebHost.ensureInjected when it finds the global missing: the
    // first copy stays.
    if (window.__veilBridge) return;

    // WhatsApp Web's page, in one place (stubs/page/index.html has the same structure).
    var SEL = {
        list: '#pane-side',
        row: '#pane-side [role="listitem"]',
        rowName: '[role="gridcell"] span[dir="auto"][title]',
        rowUnread: 'span[aria-label*="unread message"]',
        // What a press on a row lands on.
        rowPress: '[role="row"]',
        // "(3) WhatsApp": the unread count in the title.
        titleCount: /^\s*\((\d+)\)/
    };

    // The latest notification the page made for each chat, by the id sent with it.
    var made = {};
    var badge = null;
    var unread = {};

    function post(msg) {
        try {
            window.veilNative.postMessage(JSON.stringify(msg));
        } catch (e) {
            // No bridge (a page outside the app): nothing to tell.
        }
    }

    function clean(name) {
        return String(name || '').replace(/[\u200e\u200f\u202a-\u202e\u2066-\u2069]/g, '').replace(/\s+/g, ' ').trim();
    }

    function rowName(row) {
        var el = row.querySelector(SEL.rowName);
        return el ? clean(el.getAttribute('title') || el.textContent) : '';
    }

    // privacy.js knows the hidden chats; the E2 scripts may give a chat its own sound.
    function hidden(name) {
        var v = window.__veil;
        return !!(v && typeof v.isHidden === 'function' && v.isHidden(name));
    }

    function sound(name) {
        var e2 = window.__veilE2;
        return e2 && typeof e2.soundFor === 'function' ? String(e2.soundFor(name) || '') : '';
    }

    // Stands in for the browser's Notification, which the WebView lacks: the app posts it instead.
    class VeilNotification extends EventTarget {
        constructor(title, options) {
            super();
            options = options || {};
            this.title = String(title == null ? '' : title);
            this.body = String(options.body == null ? '' : options.body);
            this.tag = options.tag == null ? '' : String(options.tag);
            this.icon = options.icon || '';
            this.data = options.data === undefined ? null : options.data;
            this.silent = !!options.silent;
            var self = this;
            ['click', 'show', 'close', 'error'].forEach(function (type) {
                self['on' + type] = null;
                self.addEventListener(type, function (e) {
                    if (typeof self['on' + type] === 'function') self['on' + type].call(self, e);
                });
            });
            var id = clean(this.title);
            made[id] = this;
            post({
                type: 'notify', id: id, title: id, body: this.body, tag: this.tag,
                hidden: hidden(id), sound: sound(id)
            });
            setTimeout(function () { self.dispatchEvent(new Event('show')); }, 0);
        }

        close() {
            this.dispatchEvent(new Event('close'));
        }

        static requestPermission(callback) {
            if (typeof callback === 'function') callback('granted');
            return Promise.resolve('granted');
        }
    }
    VeilNotification.permission = 'granted';
    VeilNotification.maxActions = 0;
    window.Notification = VeilNotification;

    // The unread count and the chats just read, once the chat list is there (a loading page counts nothing).
    function check() {
        timer = 0;
        if (!document.querySelector(SEL.list)) return;
        var m = SEL.titleCount.exec(document.title || ''), count = m ? parseInt(m[1], 10) : 0;
        if (count !== badge) {
            badge = count;
            post({ type: 'badge', count: count });
        }
        var read = [];
        // Rows scrolled out of the list are not there to tell; they keep their last state.
        document.querySelectorAll(SEL.row).forEach(function (row) {
            var name = rowName(row);
            if (!name) return;
            var now = !!row.querySelector(SEL.rowUnread);
            if (unread[name] && !now) read.push(name);
            unread[name] = now;
        });
        if (read.length) post({ type: 'read', titles: read });
    }

    var timer = 0;
    function soon() {
        if (!timer) timer = setTimeout(check, 250);
    }

    new MutationObserver(soon).observe(document, {
        childList: true, subtree: true, characterData: true, attributes: true, attributeFilter: ['aria-label']
    });
    soon();

    window.__veilBridge = {
        // Opens the chat a notification was for: through the page's own handler, else by pressing its row.
        click: function (id) {
            var n = made[id];
            if (n) {
                n.dispatchEvent(new Event('click', { cancelable: true }));
                return;
            }
            var rows = document.querySelectorAll(SEL.row);
            for (var i = 0; i < rows.length; i++) {
                if (rowName(rows[i]) !== id) continue;
                var target = rows[i].querySelector(SEL.rowPress) || rows[i];
                ['mousedown', 'mouseup', 'click'].forEach(function (type) {
                    target.dispatchEvent(new MouseEvent(type, { bubbles: true, cancelable: true, view: window }));
                });
                return;
            }
        }
    };
})();
