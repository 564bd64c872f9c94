package com.mivorio.dev295341.app393166;

/**
 * How the radio screens play a remote track: STREAM, from the network as it plays.
 */
enum PlayerType { STREAM }
