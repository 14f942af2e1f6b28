/*
 * The privacy layer over WhatsApp Web: blurs the categories the user picked, covers everything on shield,
 * shows everything on peek, reveals one tapped item, hides the rows of hidden chats, and themes the page.
 * WebHost.privacySource fills in the markers below; WebHost.push calls set() with the live config.
 */
(function () {
    'use strict';
    // Injected at document start and again by WebHost.ensureInjected when it finds the global missing: the
    // first copy stays.
    if (window.__veil) return;

    // WhatsApp Web's page, in one place (stubs/page/index.html has the same structure).
    var SEL = {
        row: '#pane-side [role="listitem"]',
        rowName: '[role="gridcell"] span[dir="auto"][title]',
        chatName: '#main header span[dir="auto"][title]',
        header: '#main header',
        composer: '#main footer [contenteditable="true"]',
        viewerPhoto: '[data-animate-media-viewer] img',
        wallpaper: '#main [data-asset-chat-background-dark], #main [data-asset-chat-background-light]',
        unread: '#pane-side span[aria-label*="unread message"]',
        send: '#main footer button[aria-label="Send"]',
        font: '#app, #app *',
        page: 'body',
        bubbleOut: '.message-out',
        bubbleIn: '.message-in',
        // The page's own colour variables.
        outBackground: '--outgoing-background',
        inBackground: '--incoming-background',
        messageText: '--message-primary'
    };
    // What each blur category covers.
    var CATS = {
        names: '#pane-side [role="gridcell"] span[dir="auto"][title], #main header span[dir="auto"][title]',
        previews: '#pane-side [role="gridcell"] + div span[title]',
        avatars: '#pane-side img, #main header img, header[data-tab="2"] img',
        messages: '#main [data-pre-plain-text]',
        media: '#main .message-in img:not(.emoji), #main .message-out img:not(.emoji), #main video, '
            + '[data-animate-media-viewer] img, [data-animate-media-viewer] video',
        status: '[aria-label="Status"] [role="listitem"], [aria-label="Status viewer"] img, '
            + '[aria-label="Status viewer"] video, [aria-label="Status viewer"] [dir="auto"]',
        typing: '#main footer [contenteditable="true"], #side [contenteditable="true"], #side input[type="text"], '
            + '[aria-label="Media editor"] [contenteditable="true"]'
    };
    var TEXT = {
        en: { unhide: 'Unhide', hide: 'Hide this chat', unhideChat: 'Unhide this chat' },
        ar: { unhide: 'إظهار', hide: 'إخفاء هذه المحادثة', unhideChat: 'إظهار هذه المحادثة' }
    };

    var cfg = {};
    var css = /*VEIL_CSS*/'';
    var wall = /*VEIL_WALL*/null;
    var quiet = false;
    var revealed = null;
    var photoState = 'off';
    // Fingerprints whose "open" was just posted: the next click on that row, the native openHidden, passes.
    var opening = {};
    var root = document.documentElement;

    function style(id) {
        var s = document.getElementById(id);
        if (!s) {
            s = document.createElement('style');
            s.id = id;
        }
        // Re-added when the page dropped it; at document start there is no head yet.
        if (!s.isConnected) (document.head || root).appendChild(s);
        return s;
    }

    function text(key) {
        return (TEXT[cfg.lang] || TEXT.en)[key];
    }

    // Bidi marks and runs of spaces differ between the chat list and the header.
    function clean(name) {
        return String(name || '').replace(/[\u200e\u200f\u202a-\u202e\u2066-\u2069]/g, '').replace(/\s+/g, ' ').trim();
    }

    // A chat's fingerprint: a 64-bit hash of the salt and its name, so the stored list names no chat.
    function fingerprint(name) {
        var s = String(cfg.hiddenSalt || '') + '\n' + clean(name), h1 = 0xdeadbeef, h2 = 0x41c6ce57;
        for (var i = 0; i < s.length; i++) {
            var c = s.charCodeAt(i);
            h1 = Math.imul(h1 ^ c, 2654435761);
            h2 = Math.imul(h2 ^ c, 1597334677);
        }
        h1 = Math.imul(h1 ^ (h1 >>> 16), 2246822507) ^ Math.imul(h2 ^ (h2 >>> 13), 3266489909);
        h2 = Math.imul(h2 ^ (h2 >>> 16), 2246822507) ^ Math.imul(h1 ^ (h1 >>> 13), 3266489909);
        return ('0000000' + (h2 >>> 0).toString(16)).slice(-8) + ('0000000' + (h1 >>> 0).toString(16)).slice(-8);
    }

    function isHidden(name) {
        return !!name && (cfg.hidden || []).indexOf(fingerprint(name)) >= 0;
    }

    function post(msg) {
        try {
            window.veilNative.postMessage(JSON.stringify(msg));
        } catch (e) {
            // No bridge (a page outside the app): nothing to tell.
        }
    }

    function chatName() {
        var el = document.querySelector(SEL.chatName);
        return el ? clean(el.getAttribute('title') || el.textContent) : '';
    }

    function blurring(cat) {
        return cfg.on && !cfg.peek && (cfg.cats || []).indexOf(cat) >= 0;
    }

    function themeCss() {
        var t = cfg.theme || {}, out = [];
        out.push(':root{--veil-blur:' + (Number(cfg.blur) || 0) + 'px;--veil-dur:' + (Number(cfg.dur) || 0)
            + 'ms;--veil-delay:' + (Number(cfg.delay) || 0) + 'ms' + (t.accent ? ';--veil-accent:' + t.accent : '') + '}');
        if (t.accent) {
            out.push(SEL.unread + '{background-color:' + t.accent + ' !important}');
            out.push(SEL.send + '{color:' + t.accent + ' !important}');
        }
        if (t.bubbleOut) {
            out.push(SEL.page + '{' + SEL.outBackground + ':' + t.bubbleOut + ' !important}');
            out.push(SEL.bubbleOut + '{' + SEL.messageText + ':' + t.bubbleOutText + ' !important}');
        }
        if (t.bubbleIn) {
            out.push(SEL.page + '{' + SEL.inBackground + ':' + t.bubbleIn + ' !important}');
            out.push(SEL.bubbleIn + '{' + SEL.messageText + ':' + t.bubbleInText + ' !important}');
        }
        if (t.font) out.push(SEL.font + '{font-family:' + t.font + ' !important}');
        // No wallKey means the WhatsApp wallpaper; wallColor stands in until the solid colour's CSS arrives.
        var paper = t.wallKey ? wall || t.wallColor : null;
        if (paper) {
            out.push(SEL.wallpaper + '{background:' + paper + ' !important;opacity:1 !important}');
            var after = SEL.wallpaper.split(',').map(function (s) { return s.trim() + '::after'; }).join(',');
            out.push(after + '{content:"";position:absolute;top:0;left:0;right:0;bottom:0;background:rgba(0,0,0,'
                + (Number(t.dim) || 0) + ')}');
        }
        if (cfg.css) out.push(cfg.css);
        return out.join('\n');
    }

    function apply() {
        style('veil-privacy-css').textContent = css;
        style('veil-theme').textContent = themeCss();
        for (var cat in CATS) root.classList.toggle('veil-cat-' + cat, (cfg.cats || []).indexOf(cat) >= 0);
        root.classList.toggle('veil-on', !!cfg.on);
        root.classList.toggle('veil-peek', !!cfg.peek);
        root.classList.toggle('veil-shield', !!cfg.shield);
        root.classList.toggle('veil-hidden-on', cfg.hiddenOn !== false);
        scan();
    }

    // Marks the page's elements; run on every change of the page, a little later.
    function scan() {
        pending = 0;
        // WhatsApp's re-renders may drop what was added, so each part is checked again.
        var shield = document.getElementById('veil-shield');
        if (!shield) {
            shield = document.createElement('div');
            shield.id = 'veil-shield';
        }
        if (!shield.isConnected) root.appendChild(shield);
        if (!document.getElementById('veil-privacy-css')) style('veil-privacy-css').textContent = css;
        if (!document.getElementById('veil-theme')) style('veil-theme').textContent = themeCss();

        var marks = new Map();
        for (var cat in CATS) {
            document.querySelectorAll(CATS[cat]).forEach(function (el) {
                marks.set(el, (marks.has(el) ? marks.get(el) + ' ' : '') + cat);
            });
        }
        document.querySelectorAll('[data-veil]').forEach(function (el) {
            if (!marks.has(el)) el.removeAttribute('data-veil');
        });
        marks.forEach(function (cats, el) {
            if (el.getAttribute('data-veil') !== cats) el.setAttribute('data-veil', cats);
        });

        document.querySelectorAll(SEL.row).forEach(function (row) {
            var name = row.querySelector(SEL.rowName);
            var fp = name ? fingerprint(name.getAttribute('title') || name.textContent) : '';
            if (row.getAttribute('data-veil-fp') !== fp) row.setAttribute('data-veil-fp', fp);
            var hidden = !!fp && (cfg.hidden || []).indexOf(fp) >= 0;
            if (hidden !== row.hasAttribute('data-veil-hidden')) row.toggleAttribute('data-veil-hidden', hidden);
            var button = row.querySelector('.veil-unhide');
            if (hidden && !button) {
                button = document.createElement('button');
                button.className = 'veil-unhide';
                row.appendChild(button);
            }
            if (button && button.textContent !== text('unhide')) button.textContent = text('unhide');
        });

        var header = document.querySelector(SEL.header), name = chatName();
        var hide = document.getElementById('veil-hide-chat');
        if (header && name) {
            if (!hide) {
                hide = document.createElement('button');
                hide.id = 'veil-hide-chat';
            }
            if (hide.parentNode !== header) header.appendChild(hide);
            var label = text(isHidden(name) ? 'unhideChat' : 'hide');
            if (hide.title !== label) {
                hide.title = label;
                hide.textContent = label;
            }
        } else if (hide) {
            hide.remove();
        }

        // The open photo under a blur: the native zoom captures the screen there instead of the picture.
        var photo = document.querySelector(SEL.viewerPhoto), state = 'off';
        if (photo && !photo.closest('[hidden]') && blurring('media') && !photo.classList.contains('veil-revealed')) {
            var r = photo.getBoundingClientRect(), d = window.devicePixelRatio || 1;
            state = [r.left * d, r.top * d, r.right * d, r.bottom * d].map(Math.round).join(',');
        }
        if (state !== photoState) {
            photoState = state;
            if (state === 'off') {
                post({ type: 'photo-veil', on: false });
            } else {
                var v = state.split(',').map(Number);
                post({ type: 'photo-veil', on: true, l: v[0], t: v[1], r: v[2], b: v[3] });
            }
        }
    }

    var pending = 0;
    function soon() {
        if (!pending) pending = setTimeout(scan, 60);
    }

    // The mobile script's config decides tap to reveal; on until it says otherwise.
    function tapReveal() {
        var m = window.__veilMobile;
        return !(m && m.cfg && m.cfg.tapReveal === false);
    }

    function blurredTarget(e) {
        if (!tapReveal() || !e.target.closest) return null;
        var el = e.target.closest('[data-veil]');
        // An item blurred again by the app (reblurShown) counts as blurred.
        if (!el || (el === revealed && el.classList.contains('veil-revealed'))) return null;
        var cats = el.getAttribute('data-veil').split(' ');
        // A tap on a blurred composer or search field focuses it: what is typed stays blurred.
        for (var i = 0; i < cats.length; i++) if (cats[i] !== 'typing' && blurring(cats[i])) return el;
        return null;
    }

    function hiddenRow(e) {
        if (cfg.hiddenOn !== false || !e.target.closest) return null;
        return e.target.closest('[data-veil-hidden]');
    }

    function stop(e) {
        e.preventDefault();
        e.stopImmediatePropagation();
    }

    // Presses that would open a revealed hidden chat or act on a blurred item are the layer's, not the page's.
    function press(e) {
        var row = hiddenRow(e);
        if (row && !opening[row.getAttribute('data-veil-fp')]) return stop(e);
        if (!row && blurredTarget(e)) stop(e);
    }

    function click(e) {
        var row = hiddenRow(e);
        if (row) {
            var fp = row.getAttribute('data-veil-fp');
            if (e.target.closest('.veil-unhide')) {
                stop(e);
                post({ type: 'hidden-row', action: 'unhide', fp: fp });
            } else if (opening[fp]) {
                delete opening[fp];
            } else {
                stop(e);
                opening[fp] = true;
                // The app asks for authentication, then opens the row itself; a later press asks again.
                setTimeout(function () { delete opening[fp]; }, 120000);
                post({ type: 'hidden-row', action: 'open', fp: fp });
            }
            return;
        }
        if (e.target.closest && e.target.closest('#veil-hide-chat')) {
            stop(e);
            var name = chatName();
            if (name) post({ type: 'hide-chat', fp: fingerprint(name), unhide: isHidden(name) });
            return;
        }
        var el = blurredTarget(e);
        if (revealed && (!el || el !== revealed) && !revealed.contains(e.target)) {
            revealed.classList.remove('veil-revealed');
            revealed = null;
            soon();
        }
        if (el) {
            stop(e);
            revealed = el;
            el.classList.add('veil-revealed');
            soon();
        }
    }

    ['pointerdown', 'mousedown'].forEach(function (type) {
        document.addEventListener(type, press, true);
    });
    document.addEventListener('click', click, true);

    // The page's own ping is a detached Audio; it stays silent while the phone is quiet, unless a tap plays it.
    var play = HTMLMediaElement.prototype.play;
    HTMLMediaElement.prototype.play = function () {
        var tapped = navigator.userActivation && navigator.userActivation.isActive;
        if (quiet && !tapped && this instanceof HTMLAudioElement && !this.isConnected) return Promise.resolve();
        return play.apply(this, arguments);
    };

    // The open photo moves without a change to the page when it animates in or the window resizes.
    window.addEventListener('resize', soon);
    document.addEventListener('transitionend', soon, true);
    document.addEventListener('animationend', soon, true);

    new MutationObserver(soon).observe(document, {
        childList: true, subtree: true, characterData: true, attributes: true, attributeFilter: ['title', 'hidden']
    });

    window.__veil = {
        set: function (config) {
            cfg = config || {};
            if (!cfg.on || cfg.peek) {
                if (revealed) revealed.classList.remove('veil-revealed');
                revealed = null;
            }
            apply();
        },
        quiet: function (on) {
            quiet = !!on;
        },
        setWall: function (value) {
            wall = value;
            style('veil-theme').textContent = themeCss();
        },
        currentChat: function () {
            var name = chatName();
            return name ? { name: name, fingerprint: fingerprint(name) } : null;
        },
        insertText: function (value) {
            var box = document.querySelector(SEL.composer);
            if (!box) return false;
            box.focus();
            var range = document.createRange();
            range.selectNodeContents(box);
            range.collapse(false);
            var selection = window.getSelection();
            selection.removeAllRanges();
            selection.addRange(range);
            // The composer's editor follows execCommand; where there is none, the text goes in by hand.
            if (typeof document.execCommand === 'function' && document.execCommand('insertText', false, value)) return true;
            var line = box.querySelector('p') || box;
            if (line.childNodes.length === 1 && line.firstChild.nodeName === 'BR') line.removeChild(line.firstChild);
            line.appendChild(document.createTextNode(value));
            box.dispatchEvent(new InputEvent('input', { bubbles: true, inputType: 'insertText', data: value }));
            return true;
        },
        // For bridge.js: whether a chat is hidden.
        isHidden: isHidden
    };
    window.__veil.set(/*VEIL_CONFIG*/null);
})();
