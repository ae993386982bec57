package com.renlavik.radioetnoromania;

/** How tracks are played: streamed from their address. */
public enum PlayerType {
  STREAM
}
