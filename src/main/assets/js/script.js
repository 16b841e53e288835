// Chapter page script: verse selection, highlights, notes, cross references and scroll reports for the "Android" interface.
var SELECTED = 'verse-selected',
    HIGHLIGHTS = 'hl-yellow hl-green hl-orange hl-red hl-blue',
    HIGHLIGHTED = '.' + HIGHLIGHTS.replace(/ /g, ',.');

// Selected verse ids in document order, comma-separated.
function selectedIds() {
    return $('.' + SELECTED).map(function () { return this.id; }).get().join(',');
}

function clearSelection() {
    $('.' + SELECTED).removeClass(SELECTED);
    if (window.Android) Android.deselectVerse();
}

// Sends the selected ids with send(ids), then clears the selection.
function withSelection(send) {
    var ids = selectedIds();
    if (ids && window.Android) send(ids);
    clearSelection();
}

function highlightAndSave(color) {
    $('.' + SELECTED).removeClass(HIGHLIGHTS).addClass('hl-' + color);
    withSelection(function (ids) { Android.saveHighlights(ids, color); });
}

function getSelectedTextForClipboard() {
    withSelection(function (ids) { Android.setClipboard(ids); });
}

function getSelectedTextAndRefForClipboard() {
    withSelection(function (ids) { Android.setClipboard(ids, true); });
}

function bookmarkForClipboard() {
    withSelection(function (ids) { Android.setBookmarkClipboard(ids); });
}

function restoreHighlight(ids, colors) {
    for (var i = 0; i < ids.length; i++) {
        $(document.getElementById(ids[i])).removeClass(HIGHLIGHTS).addClass('hl-' + colors[i]);
    }
}

function deleteHighlight(ids, color) {
    for (var i = 0; i < ids.length; i++) {
        $(document.getElementById(ids[i])).removeClass(HIGHLIGHTS);
    }
}

$(document).on('click', 'a.xref', function (e) {
    e.preventDefault();
    e.stopPropagation();
    if (window.Android) Android.xref($(this).attr('data-xref'));
}).on('click', '.verse', function () {
    if ($(this).is(HIGHLIGHTED)) {
        if (window.Android) Android.openNote(this.id);
        return;
    }
    var had = $('.' + SELECTED).length > 0;
    $(this).toggleClass(SELECTED);
    var has = $('.' + SELECTED).length > 0;
    if (window.Android) {
        if (!had && has) Android.selectVerse(this.id);
        else if (had && !has) Android.deselectVerse();
    }
});

// Scroll reports: only scrolls that follow the user's own input (touch, wheel, keys, and the fling after them)
// are reported, so the other pane being scrolled to match does not echo back; at most one call per 200 ms.
var userUntil = 0, lastReport = 0, lastPercent = -1, scrollTimer = null;

function now() { return new Date().getTime(); }

function reportScroll() {
    scrollTimer = null;
    lastReport = now();
    var max = $(document).height() - window.innerHeight;
    if (max <= 0 || !window.Android) return;
    var percent = Math.min(100, Math.max(0, window.pageYOffset / max * 100));
    if (percent != lastPercent) {
        lastPercent = percent;
        Android.scrollChanged(percent);
    }
}

$(document).on('touchstart touchmove wheel mousewheel keydown', function () {
    userUntil = now() + 1000;
}).on('touchend', function () {
    userUntil = now() + 300;
});

$(window).on('scroll', function () {
    var t = now();
    if (t > userUntil) {
        lastPercent = -1;
        return;
    }
    userUntil = Math.max(userUntil, t + 500);
    if (!scrollTimer) scrollTimer = setTimeout(reportScroll, Math.max(0, lastReport + 200 - t));
});
