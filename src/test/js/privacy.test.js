'use strict';
const test = require('node:test');
const assert = require('node:assert');
const { load, CONFIG } = require('./dom.js');

const blurred = (window, el) => window.getComputedStyle(el).filter.includes('blur');
const shown = (window, el) => window.getComputedStyle(el).display !== 'none';

test('a category blurs only its elements; tap reveals one item while tapReveal is on', () => {
    const { window, document } = load({ scripts: ['privacy.js'], config: { cats: ['names'] } });
    const name = document.querySelector('#pane-side span[title="Bob Lee"]');
    const preview = document.querySelector('#pane-side span[title="Photo"]');
    const photo = document.querySelector('#main .message-in img');
    const emoji = document.querySelector('#main img.emoji');
    assert.ok(blurred(window, name) && blurred(window, document.querySelector('#main header span[title]')));
    assert.ok(!blurred(window, preview) && !blurred(window, photo));

    window.__veil.set(Object.assign({}, CONFIG, { cats: ['media'] }));
    assert.ok(blurred(window, photo) && !blurred(window, emoji) && !blurred(window, name));
    window.__veil.set(Object.assign({}, CONFIG, { on: false, cats: ['media'] }));
    assert.ok(!blurred(window, photo));
    // The media editor's caption is typing; an opened story is status.
    window.__veil.set(Object.assign({}, CONFIG, { cats: ['typing', 'status'] }));
    assert.ok(blurred(window, document.querySelector('[aria-label="Add a caption"]'))
        && blurred(window, document.querySelector('[aria-label="Status viewer"] img')));

    // The first tap shows the item and stays from the page; the next one reaches the page.
    window.__veil.set(Object.assign({}, CONFIG, { cats: ['names', 'previews'] }));
    const seen = [];
    document.addEventListener('click', (e) => seen.push(e.target));
    name.click();
    assert.ok(!blurred(window, name) && blurred(window, preview) && seen.length === 0);
    name.click();
    assert.strictEqual(seen.length, 1);
    preview.click();
    assert.ok(blurred(window, name) && !blurred(window, preview));

    window.__veilMobile = { cfg: { tapReveal: false } };
    name.click();
    assert.ok(blurred(window, name) && seen.length === 2);
});

test('peek shows everything, shield covers everything', () => {
    const all = ['names', 'previews', 'avatars', 'messages', 'media', 'status', 'typing'];
    const { window, document } = load({ scripts: ['privacy.js'], config: { cats: all, peek: true } });
    const shield = document.getElementById('veil-shield');
    assert.strictEqual(document.querySelectorAll('[data-veil]').length > 10, true);
    for (const el of document.querySelectorAll('[data-veil]')) assert.ok(!blurred(window, el));
    assert.ok(!shown(window, shield));
    window.__veil.set(Object.assign({}, CONFIG, { cats: all, shield: true }));
    for (const el of document.querySelectorAll('[data-veil]')) assert.ok(blurred(window, el));
    assert.ok(shown(window, shield));
});

test('a hidden fingerprint hides its row; revealed rows ask to open or unhide', () => {
    const { window, document, messages } = load({ scripts: ['privacy.js'] });
    const chat = window.__veil.currentChat();
    assert.strictEqual(chat.name, 'Alice Moreau');
    const row = document.querySelector('#pane-side [role="listitem"]');
    const other = document.querySelectorAll('#pane-side [role="listitem"]')[1];

    window.__veil.set(Object.assign({}, CONFIG, { hidden: [chat.fingerprint] }));
    assert.ok(!shown(window, row) && shown(window, other));
    // Another salt gives another fingerprint.
    window.__veil.set(Object.assign({}, CONFIG, { hidden: [chat.fingerprint], hiddenSalt: 'other' }));
    assert.ok(shown(window, row));

    window.__veil.set(Object.assign({}, CONFIG, { hidden: [chat.fingerprint], hiddenOn: false }));
    assert.ok(shown(window, row));
    row.querySelector('.veil-unhide').click();
    row.querySelector('[role="row"]').click();
    // The app's openHidden press after authentication reaches the page.
    let opened = false;
    row.addEventListener('click', () => { opened = true; });
    row.querySelector('[role="row"]').click();
    const fp = chat.fingerprint;
    assert.deepStrictEqual(messages.filter((m) => m.type === 'hidden-row'),
        [{ type: 'hidden-row', action: 'unhide', fp }, { type: 'hidden-row', action: 'open', fp }]);
    assert.ok(opened);

    document.getElementById('veil-hide-chat').click();
    window.__veil.set(Object.assign({}, CONFIG));
    document.getElementById('veil-hide-chat').click();
    assert.deepStrictEqual(messages.filter((m) => m.type === 'hide-chat'),
        [{ type: 'hide-chat', fp, unhide: true }, { type: 'hide-chat', fp, unhide: false }]);
});

test('insertText fills the open chat composer; no composer, no chat: false and null', () => {
    const { window, document } = load({ scripts: ['privacy.js', 'privacy.js'] });
    const box = document.querySelector('#main footer [contenteditable="true"]');
    assert.strictEqual(window.__veil.insertText('On my way'), true);
    assert.strictEqual(box.textContent, 'On my way');
    document.querySelector('#main').remove();
    assert.strictEqual(window.__veil.insertText('x'), false);
    assert.strictEqual(window.__veil.currentChat(), null);
});

test('an open photo under the media blur posts photo-veil', () => {
    const { document, window, messages } = load({ scripts: ['privacy.js'], config: { cats: ['media'] } });
    document.querySelector('[data-animate-media-viewer]').hidden = false;
    window.__veil.set(Object.assign({}, CONFIG, { cats: ['media'] }));
    window.__veil.set(Object.assign({}, CONFIG, { cats: ['media'], peek: true }));
    assert.deepStrictEqual(messages.map((m) => [m.type, m.on]), [['photo-veil', true], ['photo-veil', false]]);
});
