package com.lanvino.common.controller;

/**
 * Marker for the observers of a controller (RCtrlBase); each controller's observer interface
 * extends it with its own callbacks.
 */
public interface IRealCtrlObserver {
}
