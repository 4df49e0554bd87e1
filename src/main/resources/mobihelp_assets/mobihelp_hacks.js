/* Loaded by every help article (SolutionArticleActivity): fits embedded frames to the screen. */
function correctIframe() {
    var frames = document.getElementsByTagName('iframe');
    for (var i = 0; i < frames.length; i++) {
        var frame = frames[i];
        var width = parseInt(frame.getAttribute('width'), 10) || frame.offsetWidth;
        var height = parseInt(frame.getAttribute('height'), 10) || frame.offsetHeight;
        var fit = document.body.clientWidth;
        if (width > 0 && height > 0) {
            frame.style.width = fit + 'px';
            frame.style.height = Math.round(fit * height / width) + 'px';
        }
    }
}
