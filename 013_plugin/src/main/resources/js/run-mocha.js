/* Sets mocha up for the test scripts that follow on the page, with chai's assertions, and runs them once the page
 * has loaded. */
mocha.setup('bdd');
window.expect = chai.expect;
window.assert = chai.assert;
window.addEventListener('load', function () {
    mocha.run();
});
