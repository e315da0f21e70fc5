/*
 * Stand-in for the GPU transcoder's output format strategy (com.zenvitor.transcode.format.MediaFormatStrategy),
 * part of a GPU transcoder no served package provides. The app only passes it on; the stand-in
 * transcoder writes the input's own format, so the interface has no member.
 */
package com.zenvitor.transcode.format;

public interface MediaFormatStrategy {
}
