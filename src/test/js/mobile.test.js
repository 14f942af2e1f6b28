'use strict';
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { load, tick } = require('./dom.js');

const BROWSER = fs.readFileSync(path.join(__dirname, '..', '..', '..', 'stubs', 'page', 'browser.js'), 'utf8');
const page = (opts = {}) => load(Object.assign({ scripts: ['mobile.js'], beforeScripts: (w) => w.eval(BROWSER) }, opts));
const of = (messages, type) => messages.filter((m) => m.type === type);
const bytes = (n) => Uint8Array.from({ length: n }, (_, i) => (i * 7) % 256);
// The bytes a run of chunk messages carries, decoded one chunk at a time as the app does.
const joined = (chunks) => Buffer.concat(chunks.map((m) => Buffer.from(m.data, 'base64')));

// The page opening a chat when its row is pressed.
function opensChats(document) {
    document.querySelectorAll('#pane-side [role="row"]').forEach((row) => row.addEventListener('mousedown', () => {
        const name = row.querySelector('span[title]').getAttribute('title');
        const header = document.querySelector('#main header span[dir="auto"][title]');
        header.setAttribute('title', name);
        header.textContent = name;
    }));
}

test('back: the phone layout goes to the list, Escape closes the viewer, the bare list exits', async () => {
    const { window, document, messages } = page({ mobile: { fab: false } });
    await tick(120);
    const api = window.__veilMobile;
    assert.deepStrictEqual(of(messages, 'layout'), [{ type: 'layout', on: true }]);
    assert.strictEqual(of(messages, 'view').pop().view, 'chat');
    assert.ok(document.documentElement.classList.contains('veil-view-chat'));
    assert.strictEqual(of(messages, 'chrome').pop().bg, 'rgb(17, 27, 33)');

    assert.strictEqual(api.back(), 'handled');
    assert.strictEqual(of(messages, 'view').pop().view, 'list');
    assert.strictEqual(of(messages, 'keyboard-away').length, 1);
    // Veil's bar in the left bar is on screen with the list only, so the app's floating button makes way.
    assert.deepStrictEqual(of(messages, 'eye-shown').map((m) => m.shown), [false, true]);
    assert.deepStrictEqual(of(messages, 'kb-overlay').pop(), { type: 'kb-overlay', on: false });
    api.showChat();
    assert.strictEqual(of(messages, 'view').pop().view, 'chat');

    document.querySelector('[data-animate-media-viewer]').hidden = false;
    assert.strictEqual(api.back(), 'esc');
    document.querySelector('[data-animate-media-viewer]').hidden = true;
    // A drawer is left through its own back button.
    const drawer = document.querySelector('[data-animate-drawer]');
    drawer.hidden = false;
    drawer.querySelector('[aria-label="Back"]').addEventListener('click', () => { drawer.hidden = true; });
    assert.strictEqual(api.back(), 'handled');
    assert.ok(drawer.hidden);

    document.getElementById('main').remove();
    await tick(120);
    assert.strictEqual(api.back(), 'exit');
    // Without the phone layout an open chat is closed with Escape.
    const desktop = page({ mobile: { layout: false } });
    assert.strictEqual(desktop.window.__veilMobile.back(), 'esc');
});

test('targets come from the chat list and the loaded contacts; the open chat is the active one', () => {
    const { window } = page();
    const targets = JSON.parse(window.__veilMobile.targets());
    assert.deepStrictEqual(targets.map((t) => [t.id, t.phone, t.chat]), [
        ['Alice Moreau', '447700900001', true], ['Family', '', true], ['Bob Lee', '', true],
        ['+44 7700 900123', '447700900123', true], ['Carla Diaz', '', false]]);
    assert.deepStrictEqual(JSON.parse(window.__veilMobile.activeTarget()), targets[0]);
    // An older group's id has a dash.
    window.document.querySelector('#main [data-id]').setAttribute('data-id', 'false_447700900002-1614000000@g.us_3EB0B1');
    assert.strictEqual(JSON.parse(window.__veilMobile.activeTarget()).group, true);
});

test('openTarget opens the chat and types the text; a chat it cannot find is open-failed', async () => {
    const { window, document, messages } = page();
    opensChats(document);
    window.__veilMobile.openTarget('Bob Lee', 'See you at 8', '');
    await tick(150);
    assert.strictEqual(document.querySelector('#main footer [contenteditable]').textContent, 'See you at 8');
    assert.strictEqual(of(messages, 'keyboard-show').length, 1);
    assert.strictEqual(of(messages, 'view').pop().view, 'chat');

    window.__veilMobile.openTarget('Nobody', 'Hello', '');
    assert.deepStrictEqual(of(messages, 'open-failed'), [{ type: 'open-failed', text: 'Hello', opened: false }]);
});

test('share: staged files go into the attach menu\'s input and the caption is typed', async () => {
    const { window, document, messages } = page();
    const api = window.__veilMobile;
    const media = document.querySelector('#main footer input[accept*="image"]');
    media.addEventListener('change', () => { document.querySelector('[aria-label="Media editor"]').hidden = false; });
    assert.strictEqual(api.shareBegin(), true);
    assert.strictEqual(api.shareFile('one.jpg', 'image/jpeg'), true);
    assert.strictEqual(api.shareChunk(Buffer.from('abc').toString('base64')), true);
    assert.strictEqual(api.shareChunk(Buffer.from('def').toString('base64')), true);
    assert.strictEqual(api.shareFile('two.png', 'image/png'), true);
    assert.strictEqual(api.shareChunk(Buffer.from('xyz').toString('base64')), true);
    api.shareTo('Alice Moreau', '', 'A caption');
    await tick(400);
    assert.deepStrictEqual(Array.from(media.files, (f) => [f.name, f.type, f.size]),
        [['one.jpg', 'image/jpeg', 6], ['two.png', 'image/png', 3]]);
    assert.strictEqual(await media.files[0].text(), 'abcdef');
    assert.strictEqual(document.querySelector('[aria-label="Add a caption"]').textContent, 'A caption');
    assert.deepStrictEqual(of(messages, 'share-failed'), []);

    // A chat that isn't there fails at once.
    api.shareBegin();
    api.shareFile('notes.txt', 'text/plain');
    api.shareTo('Nobody', '', 'Hi');
    assert.deepStrictEqual(of(messages, 'share-failed'), [{ type: 'share-failed', text: 'Hi', opened: false, caption: false }]);
});

test('a blob download streams dl-begin, dl-chunk, dl-end; a missing blob is dl-error', async () => {
    const { window, messages } = page();
    const data = bytes(400000);
    const url = window.URL.createObjectURL(new window.Blob([data], { type: 'application/zip' }));
    window.__veilMobile.download(url, 'app.zip');
    window.__veilMobile.download('blob:https://web.whatsapp.com/gone', 'lost.txt');
    await tick(100);
    const begin = of(messages, 'dl-begin')[0];
    assert.deepStrictEqual(begin, { type: 'dl-begin', id: begin.id, name: 'app.zip', mime: 'application/zip', size: 400000 });
    const chunks = of(messages, 'dl-chunk');
    assert.strictEqual(chunks.length, 2);
    assert.deepStrictEqual(joined(chunks), Buffer.from(data));
    assert.deepStrictEqual(of(messages, 'dl-end'), [{ type: 'dl-end', id: begin.id }]);
    assert.strictEqual(of(messages, 'dl-error').length, 1);
});

test('a PDF opened in the page is streamed as pdf messages instead of a download', async () => {
    const { window, document, messages } = page();
    const data = bytes(1000);
    const url = window.URL.createObjectURL(new window.Blob([data], { type: 'application/pdf' }));
    document.querySelector('#main [data-icon="document-PDF-icon"]').click();
    assert.deepStrictEqual(of(messages, 'pdf-wait'), [{ type: 'pdf-wait', shown: true }]);
    assert.strictEqual(window.open(url), null);
    await tick(50);
    const types = messages.filter((m) => m.type.startsWith('pdf-') || m.type.startsWith('dl-')).map((m) => m.type);
    assert.deepStrictEqual(types, ['pdf-wait', 'pdf-begin', 'pdf-chunk', 'pdf-end']);
    assert.strictEqual(of(messages, 'pdf-begin')[0].name, 'menu.pdf');
    assert.deepStrictEqual(joined(of(messages, 'pdf-chunk')), Buffer.from(data));

    // Cancelled while the page fetches: nothing more arrives; a later plain download is a download again.
    document.querySelector('#main [data-icon="document-PDF-icon"]').click();
    window.open(url);
    window.__veilMobile.cancelPdf();
    window.__veilMobile.download(url, 'menu.pdf');
    await tick(50);
    assert.strictEqual(of(messages, 'pdf-begin').length, 1);
    assert.strictEqual(of(messages, 'dl-end').length, 1);
});
