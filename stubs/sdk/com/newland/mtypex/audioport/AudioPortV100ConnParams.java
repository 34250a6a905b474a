// Stand-in for the Newland ME11 SDK's audio-jack link settings: not the vendor's code.
package com.newland.mtypex.audioport;

/** The audio-jack link with its default settings. */
public class AudioPortV100ConnParams {
}
