'use strict';
const test = require('node:test');
const assert = require('node:assert');
const { load, tick } = require('./dom.js');

const last = (messages, type) => messages.filter((m) => m.type === type).pop();
const tool = (document, label) => [...document.querySelectorAll('#veil-e2-tools button')]
    .find((b) => b.textContent === label);

test('hide: toggle answers {list, chat} and reports it; tap without an open chat answers null', () => {
    const { window, document, messages, inject } = load({ scripts: ['e2.js'] });
    const first = window.__veilE2;
    inject('e2.js');
    assert.strictEqual(window.__veilE2, first);
    assert.strictEqual(document.querySelectorAll('#veil-e2-tools').length, 1);

    assert.deepStrictEqual({ ...window.__veilE2Hide.toggle('list') }, { list: true, chat: false });
    assert.deepStrictEqual(last(messages, 'e2-hide-state'),
        { type: 'e2-hide-state', list: true, chat: false, screen: true });
    assert.ok(document.getElementById('pane-side').classList.contains('veil-e2-hidden'));
    assert.deepStrictEqual({ ...window.__veilE2Hide.tap() }, { list: true, chat: true });
    assert.ok(document.getElementById('main').classList.contains('veil-e2-hidden'));

    document.getElementById('main').remove();
    assert.strictEqual(window.__veilE2Hide.tap(), null);
});

test('reply settles a request by id; progress keeps it waiting; a second tap restores the messages', async () => {
    const { window, document, messages } = load({ scripts: ['e2.js', 'licence-glue.js'],
        beforeScripts: (w) => { w.__veilE2Lang = 'ar'; } });
    const text = document.querySelector('#main .message-in span.selectable-text');
    const emoji = document.querySelector('#main .message-out span.selectable-text').innerHTML;
    // Under 'ar' the E2 buttons and the licence screen speak Arabic.
    tool(document, 'ترجمة').click();
    const ask = last(messages, 'e2-translate');
    assert.strictEqual(ask.to, 'ar');
    assert.strictEqual(ask.texts[0], 'Are we still on for tonight?');

    window.__veilE2.reply({ id: 'other', ok: true, texts: ['x', 'y'] });
    window.__veilE2.reply({ id: ask.id, progress: 0.5, phase: 'download' });
    await tick();
    assert.strictEqual(text.textContent, 'Are we still on for tonight?');
    window.__veilE2.reply({ id: ask.id, ok: true, texts: ['A', 'B'] });
    await tick();
    assert.strictEqual(text.textContent, 'A');
    tool(document, 'ترجمة').click();
    assert.strictEqual(text.textContent, 'Are we still on for tonight?');
    assert.strictEqual(document.querySelector('#main .message-out span.selectable-text').innerHTML, emoji);
    window.KHBLicence.show();
    assert.strictEqual(document.querySelector('#veil-licence h2').textContent, 'الترخيص');
});

test('export posts e2-pdf with the chat as HTML, then offers the folder; a sound is kept per chat', async () => {
    const { window, document, messages } = load({ scripts: ['bridge.js', 'e2.js'] });
    tool(document, 'PDF').click();
    const pdf = last(messages, 'e2-pdf');
    assert.strictEqual(pdf.fileName, 'Alice Moreau');
    assert.match(pdf.html, /<h1>Alice Moreau<\/h1>/);
    assert.match(pdf.html, /class="out"><small>\[10:40, 01\/02\/2025\] Me: <\/small><p>Yes, see you at eight/);
    window.__veilE2.reply({ id: pdf.id, ok: true, path: 'Downloads/Veil E2/Alice Moreau.pdf', folder: 'Downloads/Veil E2' });
    await tick();
    document.querySelector('#veil-e2-note button').click();
    assert.deepStrictEqual(last(messages, 'e2-open-folder'),
        { type: 'e2-open-folder', path: 'Downloads/Veil E2/Alice Moreau.pdf' });

    tool(document, 'Sound').click();
    [...document.querySelectorAll('#veil-e2-sounds button')].find((b) => b.textContent === 'bell').click();
    assert.deepStrictEqual(last(messages, 'e2-play-sound'), { type: 'e2-play-sound', name: 'bell' });
    new window.Notification('Alice Moreau', { body: 'hi' });
    assert.strictEqual(last(messages, 'notify').sound, 'bell');
    window.close(); // the note's timer
});

test('licence: show asks device and load; a refused activation saves nothing', async () => {
    const { window, document, messages, inject } = load({ scripts: ['licence-glue.js'] });
    const first = window.KHBLicence;
    inject('licence-glue.js');
    assert.strictEqual(window.KHBLicence, first);
    const answer = (op, value) => window.__veilE2Licence(messages.filter((m) => m.op === op).pop().id, value);

    window.KHBLicence.show();
    assert.deepStrictEqual(messages.map((m) => m.op), ['device', 'load']);
    answer('device', { id: 'and-0123', name: 'Robolectric robolectric', test: false });
    answer('load', null);
    await tick();
    assert.match(document.getElementById('veil-licence-device').textContent, /and-0123/);
    assert.match(document.getElementById('veil-licence-saved').textContent, /No licence/);

    document.getElementById('veil-licence-key').value = 'ABCD-1234';
    document.getElementById('veil-licence-activate').click();
    const post = last(messages, 'licence');
    assert.strictEqual(post.op, 'post');
    assert.deepStrictEqual(post.data, { path: '/api/licence/activate', body: { key: 'ABCD-1234', device: 'and-0123', name: 'Robolectric robolectric' } });
    answer('post', { status: 403, body: { ok: false, error: 'refused', message: 'This licence key was refused.' } });
    await tick();
    assert.ok(!messages.some((m) => m.op === 'save'));
    assert.strictEqual(document.getElementById('veil-licence-status').textContent, 'This licence key was refused.');
});
