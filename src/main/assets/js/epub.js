// Intro/appendix page script: a tap on a cross-reference marker (a.xref) is passed to the "Android" interface.
document.addEventListener('click', function (e) {
    for (var el = e.target; el && el.getAttribute; el = el.parentNode) {
        if (el.nodeName == 'A' && /(^|\s)xref(\s|$)/.test(el.className)) {
            e.preventDefault();
            if (window.Android) Android.xref(el.getAttribute('data-xref'));
            return;
        }
    }
}, false);
