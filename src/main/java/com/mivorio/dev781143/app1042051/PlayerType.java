package com.mivorio.dev781143.app1042051;

/**
 * How tracks are played.
 */
enum PlayerType { STREAM }
