/*
 * Wraps an input stream with a 1024-byte buffer that is refilled only when it is empty, so reads,
 * skips and drains take bytes from it before touching the source again. fillBuffer retries
 * zero-byte source reads until data or end of stream arrives, and once end of stream is seen,
 * reads return -1. drainTo hands the whole buffered chunk to an output stream, which the
 * downloader uses to copy bodies of unknown length. Marking is not supported.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReadAheadInputStream extends InputStream {
   private InputStream source;
   private byte[] buffer;
   private int bufferedCount;
   private int bufferPos;
   private boolean closed;
   private boolean eof;

   public ReadAheadInputStream(InputStream source) {
      this.source = source;
      buffer = new byte[1024];
   }

   /**
    * Throws once closed. It loops because a source read of 0 bytes is not end of stream.
    */
   private void fillBuffer() throws IOException {
      if(closed) {
         throw new IOException("InputStream closed");
      } else {
         while(!eof && bufferedCount == 0) {
            bufferPos = 0;
            bufferedCount = source.read(buffer, 0, 1024);
            if(bufferedCount == -1) {
               eof = true;
               return;
            }
         }

      }
   }

   public int read() throws IOException {
      fillBuffer();
      if(eof) {
         return -1;
      } else {
         --bufferedCount;
         return buffer[bufferPos++] & 255;
      }
   }

   public int read(byte[] bytes) throws IOException {
      return read(bytes, 0, bytes.length);
   }

   public int read(byte[] bytes, int off, int len) throws IOException {
      fillBuffer();
      if(eof) {
         return -1;
      } else {
         int min = Math.min(len, bufferedCount);
         System.arraycopy(buffer, bufferPos, bytes, off, min);
         bufferedCount -= min;
         bufferPos += min;
         return min;
      }
   }

   public long skip(long count) throws IOException {
      long total = 0L;
      for(int skipped = 0; count > 0L; count -= skipped) {
         fillBuffer();
         skipped = Math.min((int)count, bufferedCount);
         bufferedCount -= skipped;
         bufferPos += skipped;
         if(eof) {
            break;
         }
         total += skipped;
      }

      return total;
   }

   public int available() {
      return bufferedCount;
   }

   /**
    * After close, the next read, skip or drain throws from fillBuffer.
    */
   public void close() throws IOException {
      closed = true;
      if(source != null) {
         source.close();
         source = null;
      }

      buffer = null;
   }

   public synchronized void mark(int readLimit) {
   }

   public synchronized void reset() {
   }

   public boolean markSupported() {
      return false;
   }

   /**
    * Returns the size of the chunk written, which is positive because fillBuffer waits for data,
    * or -1 at end of stream. The buffer is emptied afterwards.
    */
   public int drainTo(OutputStream stream) throws IOException {
      fillBuffer();
      if(eof) {
         return -1;
      } else {
         int count = bufferedCount;
         if(count > 0) {
            stream.write(buffer, bufferPos, count);
            bufferedCount = 0;
            bufferPos = 0;
         }

         return count;
      }
   }
}
