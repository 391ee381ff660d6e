// Runs after each page load: hands the page's images to the app's `mobile` bridge.
(function () {
    var images = document.getElementsByTagName('img');
    for (var i = 0; i < images.length; i++) {
        (function (image) {
            var timer = null;
            mobile.addImageUrl(image.src);
            image.onclick = function () {
                mobile.showImage(image.src);
            };
            image.addEventListener('touchstart', function () {
                timer = setTimeout(function () {
                    timer = null;
                    mobile.onLongClicked(image.src);
                }, 800);
            });
            image.addEventListener('touchend', function () {
                if (timer) clearTimeout(timer);
            });
        })(images[i]);
    }
})();
