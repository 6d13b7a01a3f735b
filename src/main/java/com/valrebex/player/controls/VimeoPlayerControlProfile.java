package com.valrebex.player.controls;

/**
 * How the controls are laid out: by default, or for a player that stays fullscreen (no
 * fullscreen button).
 */
public enum VimeoPlayerControlProfile {
    DEFAULT,
    FIXED_FULLSCREEN
}
