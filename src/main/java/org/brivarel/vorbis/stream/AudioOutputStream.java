/*
 * Abstract sink for 16-bit audio samples whose single-value and whole-array writes both forward to
 * the block write that subclasses supply, along with the sample rate.
 */
package org.brivarel.vorbis.stream;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public abstract class AudioOutputStream extends OutputStream implements Closeable {

   @Override
   public abstract void close() throws IOException;
   
   public abstract int getSampleRate();
   public abstract void write(short[] buffer, int off, int len) throws IOException;
   
   @Override
   public void write(int buf) throws IOException {
      short[] buffer = new short[1];
      // The cast keeps only the low 16 bits, so 65535 becomes -1.
      buffer[0] = (short)buf;
      write(buffer, 0, buffer.length);
   }
   
   public void write(short[] buffer) throws IOException {
      write(buffer, 0, buffer.length);
   }
   
}
