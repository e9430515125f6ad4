/*
 * OM SDK service script slot (read by OmidManager.loadOmidScript and injected into ad HTML).
 * The IAB Open Measurement service script is distributed by IAB Tech Lab and is not bundled
 * with this build; drop the licensed omsdk-v1.js in its place to enable ad verification.
 */
(function (global) {
  if (!global.omidSessionInterface) {
    global.omidSessionInterface = null;
  }
})(typeof window !== 'undefined' ? window : this);
