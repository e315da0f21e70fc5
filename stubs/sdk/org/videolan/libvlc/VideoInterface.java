/*
 * Stand-in for org.videolan.libvlc.VideoInterface, the Novatek SDK's add-on to libVLC that a screen
 * hands to VlcEngine.attachSurface. The project calls no member of it.
 */
package org.videolan.libvlc;

public interface VideoInterface {
}
