// Chapter page script below SDK 18: loads the same js/script.js from the app's assets (script.js is plain ES5 and fits these WebViews).
document.write('<script src="file:///android_asset/js/script.js"><\/script>');
