'use strict';
const test = require('node:test');
const assert = require('node:assert');
const { load, tick } = require('./dom.js');

test('a page notification becomes notify with the clean chat name; click(id) runs its handler, else presses the row', () => {
    const { window, document, messages } = load({ scripts: ['bridge.js', 'bridge.js', 'privacy.js'] });
    window.__veil.set({ on: true, cats: [], hiddenSalt: 'salt', hidden: [window.__veil.currentChat().fingerprint] });
    assert.strictEqual(window.Notification.permission, 'granted');
    const n = new window.Notification('Alice Moreau', { body: 'Are we still on?', tag: 'false_4477@c.us_3EB0A6' });
    let clicked = 0;
    n.onclick = () => { clicked++; };
    // Bidi marks in the title: read posts the clean name, which must match notify's title.
    new window.Notification('\u202aFamily\u202c\u200e', { body: 'Mum: Dinner at 7' });
    assert.deepStrictEqual(messages.filter((m) => m.type === 'notify'), [
        { type: 'notify', id: 'Alice Moreau', title: 'Alice Moreau', body: 'Are we still on?',
            tag: 'false_4477@c.us_3EB0A6', hidden: true, sound: '' },
        { type: 'notify', id: 'Family', title: 'Family', body: 'Mum: Dinner at 7', tag: '', hidden: false, sound: '' }]);
    window.__veilBridge.click('Alice Moreau');
    assert.strictEqual(clicked, 1);

    const pressed = [];
    document.addEventListener('mousedown', (e) => pressed.push(e.target.closest('[role="listitem"]')));
    window.__veilBridge.click('Bob Lee');
    window.__veilBridge.click('catchup');
    assert.deepStrictEqual(pressed.map((row) => row.querySelector('span[title]').title), ['Bob Lee']);
});

test('badge follows the title once the chat list is there; a chat whose unread mark goes is read', async () => {
    // A page still loading has no chat list: it counts nothing.
    const loading = load({ html: '<title>(3) WhatsApp</title><p>Loading</p>', scripts: ['bridge.js'] });
    await tick(300);
    assert.deepStrictEqual(loading.messages, []);

    const { document, messages } = load({ scripts: ['bridge.js'] });
    await tick(300);
    document.querySelector('span[aria-label="2 unread messages"]').remove();
    document.title = 'WhatsApp';
    await tick(300);
    assert.deepStrictEqual(messages, [
        { type: 'badge', count: 3 }, { type: 'badge', count: 0 }, { type: 'read', titles: ['Alice Moreau'] }]);
});
