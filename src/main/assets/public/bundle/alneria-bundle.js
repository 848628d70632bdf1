// The bundle shipped with the app, which BundleStore falls back to; the real solver arrives from the bundle server.
window.__alneriaBundle = 'shipped-1';
