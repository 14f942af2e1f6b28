/*
 * The page half of Veil's phone jobs: the phone layout (the chat list or the open chat, one at a time) and
 * what the page tells the app about it, Veil's bar in WhatsApp's left bar, chats to pick and open, files
 * shared in from other apps, blob: downloads, PDFs opened in the page, the open photo, copied pictures, the
 * keyboard and the media edit view. WebHost.mobileSource fills the marker below with
 * {layout, tapReveal, leaveBlur, lock, fab, lang}; WebHost.push calls set() and shown() with the live values.
 */
(function () {
    'use strict';
    // Injected at document start and again by WebHost.ensureInjected when it finds the global missing: the
    // first copy stays.
    if (window.__veilMobile) return;

    // WhatsApp Web's page, in one place (stubs/page/index.html has the same structure).
    var SEL = {
        frame: '#app > div',
        leftBar: 'header[data-tab="2"]',
        nav: 'header[data-tab="2"] [role="navigation"]',
        side: '#side',
        sideHeader: '#side > header',
        row: '#pane-side [role="listitem"]',
        rowName: '[role="gridcell"] span[dir="auto"][title]',
        rowPress: '[role="row"]',
        rowGroup: '[data-icon="default-group"]',
        // The new-chat drawer: its back button and the contacts it loaded.
        drawer: '[data-animate-drawer]',
        drawerBack: '[aria-label="Back"]',
        contact: '[data-animate-drawer] [role="listitem"]',
        contactName: 'span[dir="auto"][title]',
        contactPress: '[role="button"]',
        status: '[aria-label="Status"] [role="listitem"]',
        chat: '#main',
        chatHeader: '#main header',
        chatName: '#main header span[dir="auto"][title]',
        // Message ids carry the chat's id: "false_447700900001@c.us_3EB0A1"; an older group's has a dash.
        message: '#main [data-id]',
        messageChat: /^(?:true|false)_([\d-]+)@(c|g)\.us/,
        composer: '#main footer [contenteditable="true"]',
        attach: '#main footer [title="Attach"]',
        mediaInput: 'input[type="file"][accept*="image"]',
        fileInput: 'input[type="file"]:not([accept*="image"])',
        // A PDF document message and its file name.
        document: '#main [role="button"]',
        pdfIcon: '[data-icon="document-PDF-icon"]',
        documentName: 'span[dir="auto"][title]',
        viewer: '[data-animate-media-viewer]',
        viewerPhoto: '[data-animate-media-viewer] img',
        viewerClose: '[aria-label="Close"]',
        dialog: '[role="dialog"]',
        editCanvas: '[aria-label="Media editor"] canvas',
        editSelection: '[aria-label="Media editor"] [aria-selected="true"]',
        caption: '[aria-label="Media editor"] [contenteditable="true"]',
        // A picture the blur covers (privacy.css's media rule).
        veiled: 'html.veil-on.veil-cat-media:not(.veil-peek) [data-veil~="media"]:not(.veil-revealed)'
    };
    var TEXT = {
        en: {
            lang: 'العربية', veil: 'Veil: tap to blur or show everything, hold for controls', lock: 'Lock Veil',
            settings: 'Veil settings', schedule: 'Schedule a message', chat: 'Chat with a number',
            dnd: 'Do Not Disturb', hidden: 'Hidden chats', list: 'Hide or show the chat list'
        },
        ar: {
            lang: 'English', veil: 'Veil: انقر للتمويه أو لإظهار كل شيء، واضغط مطولاً للتحكم', lock: 'قفل Veil',
            settings: 'إعدادات Veil', schedule: 'جدولة رسالة', chat: 'محادثة مع رقم',
            dnd: 'عدم الإزعاج', hidden: 'المحادثات المخفية', list: 'إخفاء قائمة المحادثات أو إظهارها'
        }
    };
    var ICONS = {
        lang: 'ع', veil: '👁', lock: '🔒', settings: '⚙', schedule: '⏰', chat: '✚', dnd: '☾', hidden: '🙈',
        list: '◐'
    };
    // Raw bytes per streamed piece; a multiple of 3, so each piece is whole base64 the app decodes alone.
    var CHUNK = 384 * 1024;

    var cfg = /*VEIL_MOBILE*/null || {};
    var root = document.documentElement;
    // In the phone layout the open chat can stand behind the list: back shows the list, showChat the chat.
    var pane = 'list';
    var lastChat = '';
    var sent = {};
    var photoKey = 'off', photoJob = '', rectKey = '', edKey = '';
    var pinch = null;
    var staged = [];
    // A PDF message was pressed: the blob the page opens or downloads next is the document.
    var pdfWanted = 0, pdfJob = '', pdfName = '';
    var seq = 0;

    function post(msg) {
        try {
            window.veilNative.postMessage(JSON.stringify(msg));
        } catch (e) {
            // No bridge (a page outside the app): nothing to tell.
        }
    }

    // Posts a state message only when it changed, or on force.
    function tell(type, msg, force) {
        msg.type = type;
        var text = JSON.stringify(msg);
        if (!force && sent[type] === text) return;
        sent[type] = text;
        post(msg);
    }

    function clean(name) {
        return String(name || '').replace(/[\u200e\u200f\u202a-\u202e\u2066-\u2069]/g, '').replace(/\s+/g, ' ').trim();
    }

    function digits(text) {
        return String(text || '').replace(/\D/g, '');
    }

    function q(selector) {
        return document.querySelector(selector);
    }

    function all(selector) {
        return Array.prototype.slice.call(document.querySelectorAll(selector));
    }

    // WhatsApp drops what it closes; the stand-in and a few of its own parts use the hidden attribute.
    function shownEl(selector) {
        var found = all(selector).filter(function (el) { return !el.closest('[hidden]'); });
        return found[0] || null;
    }

    function title(el, selector) {
        var t = el && el.querySelector(selector);
        return t ? clean(t.getAttribute('title') || t.textContent) : '';
    }

    function chatName() {
        return title(document, SEL.chatName);
    }

    // Mouse presses as a finger's tap gives them; the page opens chats on these.
    function press(el) {
        ['mousedown', 'mouseup', 'click'].forEach(function (type) {
            el.dispatchEvent(new MouseEvent(type, { bubbles: true, cancelable: true, view: window }));
        });
    }

    function px(el) {
        var r = el.getBoundingClientRect(), d = window.devicePixelRatio || 1;
        return [r.left * d, r.top * d, r.right * d, r.bottom * d].map(Math.round);
    }

    function wait(test, ms, done) {
        var until = Date.now() + ms;
        (function again() {
            var value = test();
            if (value || Date.now() > until) done(value);
            else setTimeout(again, 100);
        })();
    }

    function style() {
        var s = document.getElementById('veil-mobile-css');
        if (!s) {
            s = document.createElement('style');
            s.id = 'veil-mobile-css';
            s.textContent = '#veil-bar{display:flex;flex-direction:column;align-items:center;gap:4px;margin-top:8px}'
                + '#veil-bar button{width:40px;height:40px;border:0;border-radius:50%;background:none;color:inherit;'
                + 'font:inherit;font-size:18px;cursor:pointer}'
                + 'html.veil-phone ' + SEL.frame + '{height:calc(100vh - var(--veil-ime, 0px))}'
                + 'html.veil-phone ' + SEL.side + '{flex:1;width:auto;min-width:0}'
                + 'html.veil-phone.veil-view-list ' + SEL.chat + ',html.veil-phone.veil-view-chat ' + SEL.side
                + ',html.veil-phone.veil-view-chat ' + SEL.leftBar + '{display:none!important}';
        }
        if (!s.isConnected) (document.head || root).appendChild(s);
    }

    // ---- Veil's bar ----------------------------------------------------------

    function button(bar, name, act) {
        var b = document.createElement('button');
        b.id = 'veil-tool-' + name;
        // The language button names the other language.
        b.textContent = name === 'lang' && cfg.lang === 'ar' ? 'EN' : ICONS[name];
        b.title = (TEXT[cfg.lang] || TEXT.en)[name];
        b.setAttribute('aria-label', b.title);
        b.addEventListener('click', function (e) {
            e.preventDefault();
            e.stopPropagation();
            act();
        });
        bar.appendChild(b);
        return b;
    }

    function tool(name) {
        return function () { post({ type: 'veil-tool', tool: name }); };
    }

    // The eye that hides the chat list comes with the phone layout and the E2 scripts; Veil's own tools
    // come when its floating button is off.
    function bar() {
        var nav = q(SEL.nav), old = document.getElementById('veil-bar');
        var list = !!(cfg.layout && window.__veilE2Hide);
        var key = [list, cfg.fab, cfg.lock, cfg.lang].join();
        if (old && (old.getAttribute('data-key') !== key || old.parentNode !== nav)) old.remove();
        else if (old) return old;
        if (!nav || (!list && cfg.fab !== false)) return null;
        var b = document.createElement('div');
        b.id = 'veil-bar';
        b.setAttribute('data-key', key);
        if (list) button(b, 'list', function () { window.__veilE2Hide.toggle('list'); });
        if (cfg.fab === false) {
            var held = false, timer = 0;
            var veil = button(b, 'veil', function () {
                if (!held) post({ type: 'veil-tool', tool: 'veil' });
                held = false;
            });
            veil.addEventListener('pointerdown', function () {
                held = false;
                clearTimeout(timer);
                timer = setTimeout(function () {
                    held = true;
                    post({ type: 'veil-tool', tool: 'veil-hold' });
                }, 550);
            });
            ['pointerup', 'pointercancel', 'pointerleave'].forEach(function (type) {
                veil.addEventListener(type, function () { clearTimeout(timer); });
            });
            veil.addEventListener('contextmenu', function (e) { e.preventDefault(); });
            ['lang', 'lock', 'settings', 'schedule', 'chat', 'dnd', 'hidden'].forEach(function (name) {
                if (name !== 'lock' || cfg.lock) button(b, name, tool(name));
            });
        }
        nav.appendChild(b);
        return b;
    }

    // ---- following the page --------------------------------------------------

    function view() {
        return q(SEL.chat) && (!cfg.layout || pane === 'chat') ? 'chat' : 'list';
    }

    // The colour behind the header on screen: the first ancestor with a background.
    function chrome(v) {
        var el = q(v === 'chat' ? SEL.chatHeader : SEL.sideHeader) || document.body;
        for (; el && el.nodeType === 1; el = el.parentNode) {
            var bg = window.getComputedStyle(el).backgroundColor || '';
            if (bg && bg !== 'transparent' && !/^rgba\(.*,\s*0\)$/.test(bg)) return bg;
        }
        return '';
    }

    function scan(force) {
        pending = 0;
        if (!document.body) return;
        style();
        var name = chatName();
        if (name && name !== lastChat) pane = 'chat';
        lastChat = name;
        var v = view(), phone = !!cfg.layout;
        root.classList.toggle('veil-phone', phone);
        root.classList.toggle('veil-view-chat', v === 'chat');
        root.classList.toggle('veil-view-list', v === 'list');
        var was = sent.view;
        tell('view', { view: v }, force);
        if (was && was !== sent.view && v === 'list') post({ type: 'keyboard-away' });
        var b = bar();
        var eye = !!b && v === 'list' && !shownEl(SEL.viewer) && !shownEl(SEL.status);
        tell('eye-shown', { shown: eye }, force);
        var bg = chrome(v);
        if (bg) tell('chrome', { bg: bg }, force);
        tell('kb-overlay', { on: phone && v === 'chat' }, force);
        photo();
        edit(force);
    }

    var pending = 0;
    function soon() {
        if (!pending) pending = setTimeout(scan, 80);
    }

    // ---- streaming bytes to the app -------------------------------------------

    function blobOf(url) {
        return fetch(url).then(function (r) {
            if (!r.ok) throw new Error('HTTP ' + r.status);
            return r.blob();
        });
    }

    function base64(buffer) {
        var bytes = new Uint8Array(buffer), text = '';
        for (var i = 0; i < bytes.length; i += 32768) {
            text += String.fromCharCode.apply(null, bytes.subarray(i, i + 32768));
        }
        return btoa(text);
    }

    // kind-begin (with head), kind-chunk pieces, kind-end; stops quietly once stopped() says so.
    function stream(kind, id, blob, head, stopped) {
        var at = 0;
        if (stopped && stopped()) return Promise.resolve(false);
        head.type = kind + '-begin';
        head.id = id;
        head.size = blob.size;
        post(head);
        function next() {
            if (stopped && stopped()) return false;
            if (at >= blob.size) {
                post({ type: kind + '-end', id: id });
                return true;
            }
            var part = blob.slice(at, at + CHUNK);
            at += CHUNK;
            return part.arrayBuffer().then(function (buffer) {
                if (stopped && stopped()) return false;
                post({ type: kind + '-chunk', id: id, data: base64(buffer) });
                return next();
            });
        }
        return Promise.resolve().then(next);
    }

    // ---- documents -------------------------------------------------------------

    function isPdf(name) {
        return /\.pdf$/i.test(String(name || ''));
    }

    function pdf(url, name) {
        var id = 'pdf' + (++seq);
        pdfWanted = 0;
        pdfJob = id;
        blobOf(url).then(function (blob) {
            return stream('pdf', id, blob, { name: name || pdfName }, function () { return pdfJob !== id; });
        }).catch(function () {
            if (pdfJob === id) post({ type: 'pdf-fail', id: id });
        });
    }

    function pdfAwaited() {
        return Date.now() < pdfWanted;
    }

    // A press on a PDF message: the app opens its viewer while the page fetches the file.
    document.addEventListener('click', function (e) {
        var doc = e.target.closest && e.target.closest(SEL.document);
        if (doc && doc.querySelector(SEL.pdfIcon)) {
            pdfWanted = Date.now() + 60000;
            pdfName = title(doc, SEL.documentName);
            post({ type: 'pdf-wait', shown: true });
        }
        var row = e.target.closest && e.target.closest(SEL.row);
        if (row && title(row, SEL.rowName) === chatName()) {
            pane = 'chat';
            soon();
        }
    });

    // The page opens a fetched document in a new window; the app shows it instead.
    var open = window.open;
    window.open = function (url) {
        if (pdfAwaited() && /^(blob|data):/.test(String(url))) {
            pdf(String(url), '');
            return null;
        }
        return open.apply(window, arguments);
    };

    // ---- the open photo and the edit view ----------------------------------------

    function photo() {
        var img = shownEl(SEL.viewerPhoto), src = img ? img.getAttribute('src') || '' : '';
        var veiled = !!img && img.matches(SEL.veiled);
        var key = !img ? 'off' : veiled ? 'veiled' : src;
        if (key !== photoKey) {
            photoKey = key;
            rectKey = '';
            photoJob = '';
            if (!img || veiled) post({ type: 'photo', on: false, veiled: veiled });
            else {
                post({ type: 'photo', on: true });
                var id = photoJob = 'photo' + (++seq);
                if (src) blobOf(src).then(function (blob) {
                    return stream('photo', id, blob, {}, function () { return photoJob !== id; });
                }).catch(function () { /* the zoom captures the screen instead */ });
            }
        }
        if (img && !veiled) {
            var r = px(img);
            if (r.join() !== rectKey) {
                rectKey = r.join();
                post({ type: 'photo-rect', l: r[0], t: r[1], r: r[2], b: r[3] });
            }
        }
    }

    function edit(force) {
        var canvas = shownEl(SEL.editCanvas), selected = canvas && shownEl(SEL.editSelection);
        var area = canvas ? px(canvas) : null, sel = selected ? px(selected) : null;
        var key = JSON.stringify([area, sel]);
        if (key === edKey && !force) return;
        edKey = key;
        if (!area) post({ type: 'ed-area', on: false });
        else post({ type: 'ed-area', on: true, l: area[0], t: area[1], r: area[2], b: area[3], p: area, sel: sel || undefined });
    }

    // The app's two fingers over the edit view, in WebView pixels, as touch pointers for the page's own pinch.
    function pinchTo(kind, points) {
        var d = window.devicePixelRatio || 1;
        if (kind === 'begin') pinch = { el: shownEl(SEL.editSelection) || shownEl(SEL.editCanvas), at: points };
        if (!pinch || !pinch.el) return;
        if (kind !== 'end') pinch.at = points;
        var type = kind === 'begin' ? 'pointerdown' : kind === 'move' ? 'pointermove' : 'pointerup';
        [0, 1].forEach(function (i) {
            pinch.el.dispatchEvent(new PointerEvent(type, {
                pointerId: i + 1, pointerType: 'touch', isPrimary: i === 0, bubbles: true, cancelable: true,
                clientX: pinch.at[i * 2] / d, clientY: pinch.at[i * 2 + 1] / d
            }));
        });
        if (kind === 'end') pinch = null;
    }

    // ---- copying a picture ----------------------------------------------------------

    // The WebView can't put a picture on the clipboard: the app does, from the bytes sent here.
    if (navigator.clipboard && navigator.clipboard.write) {
        var write = navigator.clipboard.write.bind(navigator.clipboard);
        navigator.clipboard.write = function (items) {
            var item = (items || [])[0], types = item && item.types ? Array.prototype.slice.call(item.types) : [];
            var image = types.filter(function (t) { return /^image\//.test(t); })[0];
            if (!image) return write(items);
            var id = 'clip' + (++seq);
            return item.getType(image).then(function (blob) {
                return stream('clip', id, blob, { mime: image });
            });
        };
    }

    // ---- chats ------------------------------------------------------------------

    function chatPhone() {
        var m = all(SEL.message).map(function (el) {
            return SEL.messageChat.exec(el.getAttribute('data-id') || '');
        }).filter(Boolean)[0];
        return m ? { phone: m[2] === 'c' ? m[1] : '', group: m[2] === 'g' } : { phone: '', group: false };
    }

    // A name that is a number ("+44 7700 900123") is that number.
    function phoneOf(name) {
        return /^\+?[\d\s\-()]{6,}$/.test(name) ? digits(name) : '';
    }

    function list() {
        var out = [], seen = {}, open = chatName(), openInfo = open ? chatPhone() : null;
        function add(el, selector, pressed, chat) {
            var name = title(el, selector);
            if (!name || seen[name]) return;
            seen[name] = true;
            var mine = name === open;
            out.push({
                id: name, name: name, phone: phoneOf(name) || (mine ? openInfo.phone : ''),
                group: !!el.querySelector(SEL.rowGroup) || (mine && openInfo.group), chat: chat,
                el: el.querySelector(pressed) || el
            });
        }
        all(SEL.row).forEach(function (row) { add(row, SEL.rowName, SEL.rowPress, true); });
        all(SEL.contact).forEach(function (row) { add(row, SEL.contactName, SEL.contactPress, false); });
        return out;
    }

    function plain(target) {
        return { id: target.id, name: target.name, phone: target.phone, group: target.group, chat: target.chat };
    }

    function find(id, phone) {
        var found = list();
        return found.filter(function (t) { return t.id === id; })[0]
            || (digits(phone) ? found.filter(function (t) { return t.phone && t.phone === digits(phone); })[0] : null);
    }

    // Presses the chat's row and waits until its chat is open.
    function openChat(target, done) {
        press(target.el);
        wait(function () { return chatName() === target.name; }, 8000, function (ok) {
            if (ok) {
                pane = 'chat';
                scan();
            }
            done(ok);
        });
    }

    // Types into an editable box as the keyboard would; false when the text didn't go in.
    function type(box, text) {
        box.focus();
        var range = document.createRange();
        range.selectNodeContents(box);
        range.collapse(false);
        var selection = window.getSelection();
        selection.removeAllRanges();
        selection.addRange(range);
        if (!(typeof document.execCommand === 'function' && document.execCommand('insertText', false, text))) {
            var line = box.querySelector('p') || box;
            if (line.childNodes.length === 1 && line.firstChild.nodeName === 'BR') line.removeChild(line.firstChild);
            line.appendChild(document.createTextNode(text));
            box.dispatchEvent(new InputEvent('input', { bubbles: true, inputType: 'insertText', data: text }));
        }
        return box.textContent.indexOf(text) >= 0;
    }

    function compose(text) {
        var box = q(SEL.composer);
        window.__veilFocusUntil = Date.now() + 3000;
        if (!box || !type(box, text)) return false;
        post({ type: 'keyboard-show' });
        return true;
    }

    // While the app asks for it, the composer keeps the focus the page would take away.
    document.addEventListener('focusout', function (e) {
        var box = e.target;
        if (!(Date.now() < (window.__veilFocusUntil || 0)) || !box.matches || !box.matches(SEL.composer)) return;
        setTimeout(function () { if (box.isConnected && document.activeElement !== box) box.focus(); }, 0);
    });

    window.addEventListener('veil-ime', function () {
        root.style.setProperty('--veil-ime', (Number(window.__veilImeH) || 0) + 'px');
    });

    // ---- sharing in ---------------------------------------------------------------

    // Puts the staged files into the page's file input, as if picked from its attach menu.
    function attach(files, done) {
        var attachButton = q(SEL.attach);
        if (attachButton) press(attachButton);
        var media = files.every(function (f) { return /^(image|video)\//.test(f.type); });
        wait(function () { return q(media ? SEL.mediaInput : SEL.fileInput); }, 3000, function (input) {
            if (!input) return done(false);
            try {
                var transfer = new DataTransfer();
                files.forEach(function (f) { transfer.items.add(f); });
                input.files = transfer.files;
                input.dispatchEvent(new Event('change', { bubbles: true }));
                done(input.files.length === files.length);
            } catch (e) {
                done(false);
            }
        });
    }

    function shareTo(chatId, phone, text) {
        var files = staged.map(function (f) { return new File(f.parts, f.name, { type: f.mime }); });
        staged = [];
        function failed(opened, caption) {
            post({ type: 'share-failed', text: text || '', opened: opened, caption: caption });
        }
        var target = find(chatId, phone);
        if (!target) return failed(false, false);
        openChat(target, function (ok) {
            if (!ok) return failed(false, false);
            attach(files, function (attached) {
                if (!attached) return failed(true, false);
                if (!text) return;
                wait(function () { return shownEl(SEL.caption); }, 8000, function (box) {
                    if (!box || !type(box, text)) failed(true, true);
                });
            });
        });
    }

    // ---- back -----------------------------------------------------------------

    function back() {
        // The photo viewer, the edit view and dialogs close on Escape.
        if (shownEl(SEL.viewer) || shownEl(SEL.dialog)) return 'esc';
        var drawer = shownEl(SEL.drawer), leave = drawer && drawer.querySelector(SEL.drawerBack);
        if (leave) {
            press(leave);
            return 'handled';
        }
        if (view() === 'chat' && cfg.layout) {
            pane = 'list';
            scan();
            return 'handled';
        }
        return q(SEL.chat) && !cfg.layout ? 'esc' : 'exit';
    }

    function report() {
        var found = function (selector) { return q(selector) ? 'yes' : 'no'; };
        return ['phone layout ' + (cfg.layout ? 'on' : 'off'), 'view ' + view(),
            'left bar ' + found(SEL.nav), 'chat list ' + all(SEL.row).length + ' rows',
            'open chat ' + found(SEL.chat), 'composer ' + found(SEL.composer),
            'photo viewer ' + (shownEl(SEL.viewer) ? 'open' : 'closed'),
            'Veil bar ' + (document.getElementById('veil-bar') ? 'yes' : 'no'),
            'width ' + window.innerWidth + ' px'].join('; ');
    }

    new MutationObserver(function () { soon(); }).observe(root, {
        childList: true, subtree: true, attributes: true, attributeFilter: ['title', 'hidden', 'src', 'class', 'aria-selected']
    });
    window.addEventListener('resize', soon);

    window.__veilMobile = {
        // privacy.js reads tapReveal here.
        cfg: cfg,
        set: function (config) {
            cfg = config || {};
            window.__veilMobile.cfg = cfg;
            tell('layout', { on: !!cfg.layout }, true);
            scan(true);
        },
        shown: function (on) {
            if (!on && cfg.leaveBlur) window.__veilMobile.reblurShown();
            if (on) scan(true);
        },
        download: function (url, name) {
            if (pdfAwaited() && isPdf(name)) return pdf(url, name);
            var id = 'dl' + (++seq);
            blobOf(url).then(function (blob) {
                return stream('dl', id, blob, { name: name, mime: blob.type || '' });
            }).catch(function () {
                post({ type: 'dl-error', id: id });
            });
        },
        closeDocViewer: function () {
            var viewer = shownEl(SEL.viewer);
            if (!viewer) return;
            var close = viewer.querySelector(SEL.viewerClose);
            if (close) press(close);
            else post({ type: 'escape' });
        },
        cancelPdf: function () {
            pdfJob = '';
            pdfWanted = 0;
        },
        reblurShown: function () {
            var shown = all('.veil-revealed');
            shown.forEach(function (el) { el.classList.remove('veil-revealed'); });
            return shown.length > 0;
        },
        showChat: function () {
            pane = 'chat';
            scan();
        },
        targets: function () {
            return JSON.stringify(list().map(plain));
        },
        activeTarget: function () {
            var name = chatName();
            if (!name) return null;
            var open = list().filter(function (t) { return t.name === name; })[0];
            var info = chatPhone();
            return JSON.stringify(open ? plain(open)
                : { id: name, name: name, phone: phoneOf(name) || info.phone, group: info.group, chat: true });
        },
        openHidden: function (fingerprint) {
            var row = all(SEL.row).filter(function (r) { return r.getAttribute('data-veil-fp') === fingerprint; })[0];
            if (!row) return;
            press(row.querySelector(SEL.rowPress) || row);
            pane = 'chat';
            soon();
        },
        openTarget: function (chatId, text, phone) {
            var target = find(chatId, phone);
            if (!target) {
                // Not among the loaded chats: the page opens a number's chat itself.
                if (digits(phone)) {
                    location.assign('/send?phone=' + digits(phone) + (text ? '&text=' + encodeURIComponent(text) : ''));
                } else {
                    post({ type: 'open-failed', text: text || '', opened: false });
                }
                return;
            }
            openChat(target, function (ok) {
                if (ok && (!text || compose(text))) return;
                post({ type: 'open-failed', text: text || '', opened: ok });
            });
        },
        shareBegin: function () {
            staged = [];
            return true;
        },
        shareFile: function (name, mime) {
            staged.push({ name: name, mime: mime || '', parts: [] });
            return true;
        },
        shareChunk: function (b64) {
            var file = staged[staged.length - 1];
            if (!file) return false;
            var text = atob(b64), bytes = new Uint8Array(text.length);
            for (var i = 0; i < text.length; i++) bytes[i] = text.charCodeAt(i);
            file.parts.push(bytes);
            return true;
        },
        shareTo: shareTo,
        back: back,
        report: report,
        edShow: function () {
            edit(true);
        },
        edPinch: function (kind, l, t, r, b) {
            pinchTo(kind, [l, t, r, b]);
        }
    };
    window.__veilMobile.set(cfg);
})();
