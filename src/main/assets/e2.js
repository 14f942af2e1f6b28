// E2 page features: hiding the chat list or the open chat, and, in the open chat, exporting it
// to PDF, saving its photos and videos, translating its visible messages and choosing its
// notification sound. Work is done natively (E2.java through WebHost's e2-* messages); answers
// come back through window.__veilE2.reply.
(function () {
    // Injected twice (document start and the watchdog): the first copy keeps its pending requests.
    if (window.__veilE2) return;

    // WhatsApp Web's structure, in one place.
    var SEL = {
        list: '#pane-side',
        chat: '#main',
        header: '#main header',
        title: '#main header span[dir="auto"][title]',
        message: '#main .message-in, #main .message-out',
        outgoing: '.message-out',
        text: 'span.selectable-text',
        meta: '[data-pre-plain-text]',
        media: '#main .message-in img:not(.emoji), #main .message-out img:not(.emoji), #main .message-in video, '
            + '#main .message-out video',
        // A photo or video is loaded once its source is a blob: (before that it is a thumbnail or nothing).
        loaded: /^blob:/
    };
    // The sounds the app ships (res/raw/e2s_*); Notifier plays the one a notification names.
    var SOUNDS = ['chime', 'pop', 'bell', 'drop', 'glass', 'pluck', 'soft', 'bright'];
    // Where the chosen sound per chat name is kept; bridge.js asks soundFor(name) for notify's sound.
    var SOUND_KEY = 'veil-e2-sounds';
    var HIDDEN = 'veil-e2-hidden';
    var TEXT = {
        en: {
            pdf: 'PDF', pdfTip: 'Export this chat to PDF', media: 'Media', mediaTip: 'Save this chat\'s photos and videos',
            translate: 'Translate', translateTip: 'Translate the visible messages', sound: 'Sound',
            soundTip: 'Notification sound for this chat', 'default': 'default', saved: 'Saved ', to: ' to ',
            folder: 'Open folder'
        },
        ar: {
            pdf: 'PDF', pdfTip: 'تصدير هذه المحادثة إلى PDF', media: 'الوسائط', mediaTip: 'حفظ صور هذه المحادثة وفيديوهاتها',
            translate: 'ترجمة', translateTip: 'ترجمة الرسائل الظاهرة', sound: 'الصوت',
            soundTip: 'صوت الإشعارات لهذه المحادثة', 'default': 'الافتراضي', saved: 'تم حفظ ', to: ' في ',
            folder: 'فتح المجلد'
        }
    };
    var CHUNK = 196608; // raw bytes per media chunk; a multiple of 3 keeps each piece whole Base64

    var lang = window.__veilE2Lang === 'ar' ? 'ar' : 'en';
    var words = TEXT[lang];
    var pending = {};
    var count = 0;
    var hidden = { list: false, chat: false };
    var screen = null;
    var originals = null;

    function post(msg) {
        try { window.veilNative.postMessage(JSON.stringify(msg)); } catch (e) { /* no bridge yet */ }
    }

    function all(selector, root) {
        return Array.prototype.slice.call((root || document).querySelectorAll(selector));
    }

    function toast(text) {
        post({ type: 'toast', text: text });
    }

    // Sends a request and settles with the native answer carrying the same id.
    function ask(msg) {
        if (!msg.id) msg.id = 'e2-' + Date.now().toString(36) + '-' + (++count);
        return new Promise(function (resolve) {
            pending[msg.id] = resolve;
            post(msg);
        });
    }

    // Bidi marks and runs of spaces differ between the header and a notification's title.
    function clean(name) {
        return String(name || '').replace(/[\u200e\u200f\u202a-\u202e\u2066-\u2069]/g, '').replace(/\s+/g, ' ').trim();
    }

    function chatTitle() {
        var title = document.querySelector(SEL.title);
        return title ? clean(title.getAttribute('title') || title.textContent) : '';
    }

    function esc(text) {
        return String(text).replace(/[&<>"]/g, function (c) {
            return { '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' }[c];
        });
    }

    // ---- hiding ------------------------------------------------------------

    function paint() {
        var list = document.querySelector(SEL.list);
        var chat = document.querySelector(SEL.chat);
        if (list) list.classList.toggle(HIDDEN, hidden.list);
        if (chat) chat.classList.toggle(HIDDEN, hidden.chat);
    }

    function report() {
        screen = !!document.querySelector(SEL.chat);
        post({ type: 'e2-hide-state', list: hidden.list, chat: hidden.chat, screen: screen });
        return { list: hidden.list, chat: hidden.chat };
    }

    window.__veilE2Hide = {
        // With no chat open there is nothing to hide: null lets the app toggle the blur instead.
        tap: function () {
            return document.querySelector(SEL.chat) ? window.__veilE2Hide.toggle('chat') : null;
        },
        toggle: function (side) {
            if (side === 'list' || side === 'chat') hidden[side] = !hidden[side];
            paint();
            return report();
        }
    };

    // ---- the open chat's tools ---------------------------------------------

    // A short note under the header with a way to open the folder the files went to.
    function saved(text, path) {
        var old = document.getElementById('veil-e2-note');
        if (old) old.remove();
        var note = document.createElement('div');
        note.id = 'veil-e2-note';
        note.textContent = text + ' ';
        var open = document.createElement('button');
        open.textContent = words.folder;
        open.onclick = function () { post({ type: 'e2-open-folder', path: path }); note.remove(); };
        note.appendChild(open);
        (document.querySelector(SEL.chat) || document.body).appendChild(note);
        setTimeout(function () { note.remove(); }, 8000);
    }

    function exportPdf() {
        var title = chatTitle() || 'WhatsApp chat';
        var rows = all(SEL.message).map(function (message) {
            var meta = message.querySelector(SEL.meta);
            var text = message.querySelector(SEL.text);
            return '<div class="' + (message.matches(SEL.outgoing) ? 'out' : 'in') + '"><small>'
                + esc(meta ? meta.getAttribute('data-pre-plain-text') : '') + '</small><p>'
                + esc(text ? text.textContent : '') + '</p></div>';
        });
        var html = '<!DOCTYPE html><html><head><meta charset="utf-8"><title>' + esc(title)
            + '</title><style>body{font-family:sans-serif;margin:24px}div{margin:6px 0;padding:6px 10px;'
            + 'border-radius:8px;background:#f0f0f0;max-width:80%}.out{margin-left:auto;background:#d9fdd3}'
            + 'small{color:#667}p{margin:2px 0;white-space:pre-wrap}</style></head><body><h1>'
            + esc(title) + '</h1>' + rows.join('') + '</body></html>';
        ask({ type: 'e2-pdf', fileName: title, html: html }).then(function (answer) {
            if (answer.ok) saved(words.saved + answer.path, answer.path);
            // The print window took over: it tells the outcome itself.
            else if (!answer.dialog) toast('Could not save the PDF');
        });
    }

    function extension(mime) {
        var known = { 'image/jpeg': 'jpg', 'image/png': 'png', 'image/webp': 'webp', 'image/gif': 'gif',
            'video/mp4': 'mp4', 'video/webm': 'webm' };
        return known[mime] || (mime.indexOf('video/') === 0 ? 'mp4' : 'jpg');
    }

    function base64(blob) {
        return new Promise(function (resolve, reject) {
            var reader = new FileReader();
            reader.onload = function () { resolve(String(reader.result).replace(/^[^,]*,/, '')); };
            reader.onerror = reject;
            reader.readAsDataURL(blob);
        });
    }

    // One file in chunks; only the last chunk is answered, with the file's outcome.
    function sendFile(id, name, blob) {
        var seq = 0;
        function next(at) {
            var last = at + CHUNK >= blob.size;
            return base64(blob.slice(at, at + CHUNK)).then(function (data) {
                var chunk = { type: 'e2-media-chunk', id: id, name: name, mime: blob.type,
                    seq: seq++, last: last, data: data };
                if (last) return ask(chunk);
                post(chunk);
                return next(at + CHUNK);
            });
        }
        return next(0);
    }

    function saveMedia() {
        var sources = all(SEL.media).map(function (el) { return el.getAttribute('src') || ''; })
            .filter(function (src) { return SEL.loaded.test(src); });
        if (!sources.length) { toast('No photos or videos are loaded in this chat'); return; }
        var id = 'e2-media-' + Date.now().toString(36);
        ask({ type: 'e2-media-begin', id: id, chat: chatTitle(), count: sources.length }).then(function () {
            return sources.reduce(function (done, src, index) {
                return done.then(function () {
                    return fetch(src).then(function (response) { return response.blob(); }).then(function (blob) {
                        var kind = blob.type.indexOf('video/') === 0 ? 'video' : 'photo';
                        return sendFile(id, kind + ' ' + (index + 1) + '.' + extension(blob.type), blob);
                    }).catch(function () { /* a file that can no longer be read is skipped */ });
                });
            }, Promise.resolve());
        }).then(function () {
            return ask({ type: 'e2-media-end', id: id });
        }).then(function (answer) {
            if (answer.ok && answer.saved) saved(words.saved + answer.saved + words.to + answer.folder, answer.folder);
            else toast('Could not save the media');
        });
    }

    function visibleTexts() {
        return all(SEL.message).map(function (message) { return message.querySelector(SEL.text); }).filter(function (el) {
            var box = el && el.getBoundingClientRect();
            return box && box.bottom >= 0 && box.top <= window.innerHeight && el.textContent.trim();
        });
    }

    // A second tap puts the original messages back, markup such as emoji included.
    function translate() {
        if (originals) {
            originals.forEach(function (o) { o.el.innerHTML = o.html; });
            originals = null;
            return;
        }
        var els = visibleTexts();
        if (!els.length) return;
        var texts = els.map(function (el) { return el.textContent; });
        ask({ type: 'e2-translate', texts: texts, to: lang }).then(function (answer) {
            if (!answer.ok) { toast('Translation is not available'); return; }
            originals = els.map(function (el) { return { el: el, html: el.innerHTML }; });
            els.forEach(function (el, i) { if (answer.texts[i] != null) el.textContent = answer.texts[i]; });
        });
    }

    function sounds() {
        try { return JSON.parse(localStorage.getItem(SOUND_KEY)) || {}; } catch (e) { return {}; }
    }

    function pickSound(anchor) {
        var old = document.getElementById('veil-e2-sounds');
        if (old) { old.remove(); return; }
        var title = chatTitle();
        var menu = document.createElement('div');
        menu.id = 'veil-e2-sounds';
        ['default'].concat(SOUNDS).forEach(function (name) {
            var item = document.createElement('button');
            var label = name === 'default' ? words['default'] : name;
            item.textContent = (sounds()[title] || 'default') === name ? '✓ ' + label : label;
            item.onclick = function () {
                var chosen = sounds();
                if (name === 'default') delete chosen[title];
                else { chosen[title] = name; post({ type: 'e2-play-sound', name: name }); }
                localStorage.setItem(SOUND_KEY, JSON.stringify(chosen));
                menu.remove();
            };
            menu.appendChild(item);
        });
        anchor.parentNode.appendChild(menu);
    }

    function tools(header) {
        var bar = document.createElement('div');
        bar.id = 'veil-e2-tools';
        [['pdf', exportPdf], ['media', saveMedia], ['translate', translate], ['sound', null]]
            .forEach(function (tool) {
                var button = document.createElement('button');
                button.textContent = words[tool[0]];
                button.title = words[tool[0] + 'Tip'];
                button.onclick = function (event) {
                    event.stopPropagation();
                    if (tool[1]) tool[1](); else pickSound(button);
                };
                bar.appendChild(button);
            });
        header.appendChild(bar);
    }

    // ---- following the page ------------------------------------------------

    function check() {
        paint();
        var header = document.querySelector(SEL.header);
        if (header && !header.querySelector('#veil-e2-tools')) {
            originals = null; // another chat: its texts are its own
            tools(header);
        }
        if (screen !== !!document.querySelector(SEL.chat)) report();
    }

    var style = document.createElement('style');
    style.textContent = '.' + HIDDEN + '{visibility:hidden!important}'
        + '#veil-e2-tools{display:flex;gap:4px}#veil-e2-tools button,#veil-e2-note button,#veil-e2-sounds button'
        + '{font:inherit;font-size:12px;padding:2px 6px;border-radius:6px;border:1px solid #8696a0;'
        + 'background:transparent;color:inherit}#veil-e2-note,#veil-e2-sounds{position:absolute;z-index:9;'
        + 'background:#202c33;color:#e9edef;padding:6px;border-radius:8px}#veil-e2-note{bottom:72px;left:16px}'
        + '#veil-e2-sounds{display:flex;flex-direction:column;top:56px;right:16px}';
    (document.head || document.documentElement).appendChild(style);

    window.__veilE2 = {
        // Settles the request with this id; an answer without "ok" (translation progress) keeps it waiting.
        reply: function (answer) {
            var resolve = answer && pending[answer.id];
            if (!resolve || !('ok' in answer)) return;
            delete pending[answer.id];
            resolve(answer);
        },
        // The sound chosen for a chat, or '' for the app's setting.
        soundFor: function (name) {
            return sounds()[clean(name)] || '';
        }
    };

    var queued = false;
    function start() {
        check();
        new MutationObserver(function () {
            if (queued) return;
            queued = true;
            setTimeout(function () { queued = false; check(); }, 150);
        }).observe(document.body, { childList: true, subtree: true });
    }
    if (document.body) start();
    else document.addEventListener('DOMContentLoaded', start);
})();
