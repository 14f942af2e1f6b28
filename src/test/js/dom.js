'use strict';
// Loads the stand-in page (stubs/page/index.html) into jsdom with a veilNative bridge that records what the
// page posts, and injects page scripts from src/main/assets with their markers filled in as WebHost does.
const fs = require('node:fs');
const path = require('node:path');
const { after } = require('node:test');
const { JSDOM } = require('jsdom');

const ROOT = path.join(__dirname, '..', '..', '..');
const ASSETS = path.join(ROOT, 'src', 'main', 'assets');
const PAGE = path.join(ROOT, 'stubs', 'page', 'index.html');

// What WebHost.settingsConfig / liveConfig send, with nothing blurred and no theme.
const CONFIG = {
    on: true, cats: [], hover: false, blur: 8, delay: 120, dur: 200, css: '', theme: {},
    hidden: [], hiddenSalt: 'salt', lang: 'en', shield: false, peek: false, hiddenOn: true
};
const windows = [];
// The pages' pending timers would otherwise keep the test process alive.
after(() => windows.forEach((w) => w.close()));

const MOBILE = { layout: true, tapReveal: true, leaveBlur: false, lock: false, fab: true, lang: 'en' };

function asset(name) {
    return fs.readFileSync(path.join(ASSETS, name), 'utf8');
}

// The same replacements WebHost.privacySource and mobileSource make; function replacers so a "$" in the
// values is taken literally, as Java's String.replace does.
function source(name, opts) {
    const css = fs.existsSync(path.join(ASSETS, 'privacy.css')) ? asset('privacy.css') : '';
    const wall = opts.wall == null ? 'null' : JSON.stringify(opts.wall);
    return asset(name)
        .replace('/*VEIL_CONFIG*/null', () => JSON.stringify(Object.assign({}, CONFIG, opts.config)))
        .replace("/*VEIL_CSS*/''", () => JSON.stringify(css))
        .replace('/*VEIL_WALL*/null', () => wall)
        .replace('/*VEIL_MOBILE*/null', () => JSON.stringify(Object.assign({}, MOBILE, opts.mobile)));
}

/**
 * load({scripts: ['bridge.js', 'privacy.js'], config, mobile, wall, html, beforeScripts(window)})
 * -> {window, document, messages, inject(name)}. config/mobile are merged over the defaults above.
 */
function load(opts = {}) {
    const dom = new JSDOM(opts.html || fs.readFileSync(PAGE, 'utf8'), {
        url: 'https://web.whatsapp.com/',
        runScripts: 'outside-only',
        pretendToBeVisual: true
    });
    const window = dom.window;
    windows.push(window);
    const messages = [];
    window.veilNative = { postMessage(s) { messages.push(JSON.parse(s)); } };
    if (opts.beforeScripts) opts.beforeScripts(window);
    const inject = (name) => window.eval(source(name, opts));
    for (const name of opts.scripts || []) inject(name);
    return { window, document: window.document, messages, inject };
}

// Lets timers, observers and microtasks of the page run.
function tick(ms = 30) {
    return new Promise((resolve) => setTimeout(resolve, ms));
}

module.exports = { load, tick, source, CONFIG, MOBILE };
