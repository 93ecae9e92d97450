/* Script of the notification detail page the app builds: makes the pictures and tables of the content fit the
   screen width once the page has loaded. */
(function () {
    function fit() {
        var content = document.getElementById('content');
        if (!content) {
            return;
        }
        var width = content.clientWidth || document.body.clientWidth;
        var images = content.getElementsByTagName('img');
        for (var i = 0; i < images.length; i++) {
            images[i].removeAttribute('width');
            images[i].removeAttribute('height');
            images[i].style.maxWidth = '100%';
            images[i].style.height = 'auto';
        }
        var tables = content.getElementsByTagName('table');
        for (var j = 0; j < tables.length; j++) {
            if (tables[j].offsetWidth > width) {
                tables[j].style.width = '100%';
            }
        }
    }
    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', fit);
    } else {
        fit();
    }
    window.addEventListener('load', fit);
})();
