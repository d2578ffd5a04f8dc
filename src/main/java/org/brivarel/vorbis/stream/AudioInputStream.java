package org.brivarel.vorbis.stream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream of 16-bit samples; the byte-style read() is served through the short-array read.
 */
public abstract class AudioInputStream extends InputStream implements Closeable {

   @Override
   public abstract void close() throws IOException;
   public abstract int read(short[] buffer, int off, int len) throws IOException;
   
   public int read(short[] buffer) throws IOException {
      return read(buffer, 0, buffer.length);
   }
   
   /**
    * Returns one sample as its unsigned 16-bit value, 0..65535 unlike the usual 0..255, so that -1
    * still means the end of the stream.
    */
   @Override
   public int read() throws IOException {
      short[] buf = new short[1];
      int t = read(buf, 0, 1);
      if (t==-1) {
         return -1;
      } else {
         return buf[0] & 0xFFFF;
      }
   }
   
}
