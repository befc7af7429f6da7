/* A small AMD loader: define(name, [dependencies], factory) and require([names], callback) for modules defined on
 * the page. It does not announce define.amd, so libraries that can be either a module or a global (UMD) stay
 * globals. */
(function (global) {
    var modules = {};
    var waiting = [];

    function ready(names) {
        return names.every(function (name) { return modules.hasOwnProperty(name); });
    }

    function values(names) {
        return names.map(function (name) { return modules[name]; });
    }

    function flush() {
        var progressed = true;
        while (progressed) {
            progressed = false;
            for (var i = 0; i < waiting.length; i++) {
                if (ready(waiting[i].names)) {
                    var entry = waiting.splice(i, 1)[0];
                    entry.run(values(entry.names));
                    progressed = true;
                    break;
                }
            }
        }
    }

    global.define = function (name, dependencies, factory) {
        if (typeof dependencies === 'function') {
            factory = dependencies;
            dependencies = [];
        }
        waiting.push({names: dependencies, run: function (args) {
            modules[name] = typeof factory === 'function' ? factory.apply(global, args) : factory;
        }});
        flush();
    };

    global.require = function (names, callback) {
        waiting.push({names: [].concat(names), run: function (args) {
            if (callback) {
                callback.apply(global, args);
            }
        }});
        flush();
    };
})(window);
