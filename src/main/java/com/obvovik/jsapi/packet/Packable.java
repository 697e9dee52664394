/*
 * Declares a single method that turns an object into bytes and may throw IOException.
 */
package com.obvovik.jsapi.packet;

import java.io.IOException;

public interface Packable {
  public byte[] toBytes() throws IOException;
}
