// Appended by the build to rrweb's recorder (rrweb-record.min.js from the npm registry): starts
// recording and hands each event to the native bridge. The script's value, true, tells the app it ran.
rrwebRecord({
  emit: function (event) {
    AmplitudeNativeSessionReplay.record(JSON.stringify(event));
  },
});
true;
