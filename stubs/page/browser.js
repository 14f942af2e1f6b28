// Stands in for browser APIs the WebView gives WhatsApp Web and the page scripts but jsdom lacks: blob: URLs
// (URL.createObjectURL), fetch of blob: and data: URLs, and DataTransfer with a file input taking its files.
// The page tests run it in the jsdom window (dom.js's beforeScripts) before the page scripts.
(function () {
    var blobs = {}, count = 0;
    URL.createObjectURL = function (blob) {
        var url = 'blob:' + location.origin + '/' + (++count);
        blobs[url] = blob;
        return url;
    };
    URL.revokeObjectURL = function (url) {
        delete blobs[url];
    };
    window.fetch = function (url) {
        url = String(url);
        var blob = blobs[url], data = /^data:([^;,]*)(;base64)?,(.*)$/.exec(url);
        if (!blob && data) {
            var text = data[2] ? atob(data[3]) : decodeURIComponent(data[3]), bytes = new Uint8Array(text.length);
            for (var i = 0; i < text.length; i++) bytes[i] = text.charCodeAt(i);
            blob = new Blob([bytes], { type: data[1] });
        }
        if (!blob) return Promise.reject(new TypeError('Failed to fetch'));
        return Promise.resolve({ ok: true, status: 200, blob: function () { return Promise.resolve(blob); } });
    };
    window.DataTransfer = function () {
        var files = [];
        this.files = files;
        this.items = { add: function (file) { files.push(file); } };
    };
    // jsdom's files only takes its own FileList, which nothing can make.
    var files = Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'files');
    Object.defineProperty(HTMLInputElement.prototype, 'files', {
        configurable: true,
        get: function () { return this.veilFiles || files.get.call(this); },
        set: function (list) { this.veilFiles = list; }
    });
})();
