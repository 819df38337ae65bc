/*
 * Converts between strings and UTF-8 bytes for message frames. It turns the checked
 * UnsupportedEncodingException into an IllegalArgumentException.
 */
package com.bridalio.messaging.util;

import java.io.UnsupportedEncodingException;

/**
 * Utilities for encoding/decoding
 *
 *
 */
public class Encoding {
    private Encoding() {
    }

    /**
     * Encodes frames as UTF-8 bytes
     *
     * @param frames frames to encode
     * @return byte[], the frame bytes
     */
    public static byte[][] toUTF8Bytes(String[] frames) {
        Preconditions.checkArgument(frames != null, "frames cannot be null");

        // Each frame is encoded, in order, into its own array. A null element fails with
        // NullPointerException, and an empty input gives an empty result.
        byte data[][] = new byte[frames.length][];
        try {
            for (int i = 0; i < frames.length; ++i) {
                data[i] = frames[i].getBytes("UTF-8");
            }
            return data;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Could not convert frames to UTF-8", e);
        }
    }

    /**
     * Encodes a string as UTF-8 bytes
     *
     * @param string string to encode
     * @return byte[], the UTF-8 bytes
     */
    public static byte[] toUTF8Bytes(String string) {
        try {
            return string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Could not convert frames to UTF-8", e);
        }
    }

    /**
     * Creates a string from UTF-8 bytes.
     *
     * @param bytes UTF-8 bytes
     * @return string decoded from UTF-8
     */
    public static String fromUTF8Bytes(byte[] bytes) {
        try {
            // This constructor replaces malformed byte sequences with the replacement character
            // instead of raising an error.
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Could not convert bytes to UTF-8 string", e);
        }
    }
}
