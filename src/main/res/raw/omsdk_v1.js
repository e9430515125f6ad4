/*
 * Slot for the IAB Open Measurement SDK service script (omsdk-v1.js), which
 * OmidManager.loadOmidScript reads and injects into ad HTML. The script is
 * licensed and distributed by IAB Tech Lab and is not bundled with this build:
 * put the partner's omsdk-v1.js here to turn on ad verification. As shipped,
 * the injected text is this comment only, so ad pages load unchanged.
 */
