// The wrapper page's script. It loads the widget's script, runs the commands that Kotlin sends as
// BeaconWrapper.run(name, ...args), and forwards the widget's events to the Android bridge.
// The widget script is expected to define window.BeaconWidget with init, open, close, navigate
// and on(event, handler).
window.BeaconWrapper = (function () {
  var SDK_URL = "https://sdk.widget.example/beacon.js";

  function widget() { return window.BeaconWidget; }

  var commands = {
    loading: function (beaconId, deviceId) { widget().init({ beaconId: beaconId, deviceId: deviceId }); },
    loaded: function () { widget().open(); },
    opening: function () { widget().open(); },
    error: function () { widget().close(); },
    navigate: function (screen, conversationId) { widget().navigate(screen, conversationId); }
  };

  function listen() {
    var w = widget();
    w.on("ready", function () { Android.onBeaconReady(); });
    w.on("open", function () { Android.onBeaconOpened(); });
    w.on("close", function () { Android.onBeaconClosed(); });
    w.on("destroy", function () { Android.onBeaconDestroyed(); });
    w.on("back", function (handled) { Android.onBeaconBackPressed(String(handled)); });
    w.on("email-sent", function (data) { Android.onEmailSent(JSON.stringify(data)); });
    w.on("chat-started", function (data) { Android.onChatStarted(JSON.stringify(data)); });
  }

  var script = document.createElement("script");
  script.src = SDK_URL;
  script.onload = function () {
    if (!widget()) { Android.onBeaconSdkLoadError("Widget script defined no BeaconWidget"); return; }
    listen();
    Android.onBeaconSdkLoaded();
  };
  script.onerror = function () { Android.onBeaconSdkLoadError("Could not load " + SDK_URL); };
  document.head.appendChild(script);

  return {
    run: function (name) {
      commands[name].apply(null, Array.prototype.slice.call(arguments, 1));
    },
    // Reads a blob: URL for a download and hands its data, in base64, to Android.
    readBlob: function (url) {
      fetch(url).then(function (response) { return response.blob(); }).then(function (blob) {
        var reader = new FileReader();
        reader.onloadend = function () {
          var name = "download." + (blob.type.split("/")[1] || "bin");
          Android.onBlobDataReady(reader.result.split(",")[1], name, blob.type);
        };
        reader.readAsDataURL(blob);
      }).catch(function (e) { Android.onBlobDataError(String(e)); });
    }
  };
})();
