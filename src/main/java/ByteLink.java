/*
 * Frames a stream connection as strict request and reply. Callers queue payload bytes with
 * writeByte or writeInt, exchange() sends them as one frame and blocks until the peer's reply
 * frame fills receiveBuffer, and readByte or readInt then consume that reply while remaining
 * counts down. create() starts a watchdog thread that shares busy, timeoutCount and lastTick with
 * exchange and closes the streams when a reply takes too long. Once set, failed is never cleared.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

public final class ByteLink implements Runnable {
   private StreamConnection connection;
   private DataOutputStream output;
   private DataInputStream input;
   private byte[] receiveBuffer;
   private int readPos;
   private int lastByte;
   /**
    * Count of reply bytes not yet consumed; callers keep reading while it is above zero.
    */
   public int remaining;
   /**
    * Bytes 0 to 2 are reserved for the frame header, so queued payload starts at index 3 and at
    * most 1021 payload bytes fit.
    */
   private byte[] sendBuffer;
   private int sendLength;
   public boolean failed;
   private Thread thread;
   private boolean busy = false;
   private byte timeoutCount;
   private long lastTick;
   private volatile boolean running;
   private byte temp;
   private int tempValue;

   private ByteLink() {
   }

   public static ByteLink create(StreamConnection connection, DataInputStream input, DataOutputStream output) throws IOException {
      ByteLink link = new ByteLink();
      link.connection = connection;
      link.input = input;
      link.output = output;
      link.sendBuffer = new byte[1024];
      link.receiveBuffer = new byte[1024];
      link.sendLength = 0;
      link.timeoutCount = 0;
      link.lastTick = 0L;
      link.remaining = 0;
      link.failed = false;
      link.running = true;
      link.thread = new Thread(link);
      link.thread.start();
      return link;
   }

   // Sends the queued frame and blocks until the reply frame is read.
   // Frame layout: 0x7E marker, 16-bit little-endian payload length, payload.
   public final void exchange() {
      this.sendBuffer[0] = 126;
      this.sendBuffer[1] = (byte)(this.sendLength & 255);
      // Example: a 300-byte payload (0x012C) gives header bytes 0x7E, 0x2C, 0x01.
      this.sendBuffer[2] = (byte)((this.sendLength & '\uff00') >> 8);

      try {
         this.output.write(this.sendBuffer, 0, 3 + this.sendLength);
         this.output.flush();
         this.sendLength = 0;
      } catch (Exception ex) {
         this.failed = true;
      }

      // busy is raised only after sending, so the watchdog times just the wait for the reply.
      this.busy = true;
      this.lastByte = 0;
      this.readPos = 0;
      this.remaining = 0;

      try {
         // A read of -1 is retried rather than treated as end of stream.
         do {
            this.lastByte = this.input.read();
         } while(this.lastByte == -1);

         // A wrong marker flags the link, but the length and payload are still consumed.
         if (this.lastByte != 126) {
            this.failed = true;
         }

         do {
            this.lastByte = this.input.read();
         } while(this.lastByte == -1);

         this.remaining = this.lastByte & 255;

         do {
            this.lastByte = this.input.read();
         } while(this.lastByte == -1);

         this.remaining |= (this.lastByte & 255) << 8;
         // A reply longer than the 1024-byte buffer is flagged and left unread, with remaining at
         // 0 so callers consume nothing.
         if (this.remaining > this.receiveBuffer.length) {
            this.failed = true;
            this.remaining = 0;
         } else if (this.remaining > 0) {
            do {
               this.lastByte = this.input.read();
               if (this.lastByte != -1) {
                  this.receiveBuffer[this.readPos] = (byte)this.lastByte;
                  ++this.readPos;
               }
            } while(this.readPos < this.remaining);
         }
      } catch (Exception ex) {
         this.failed = true;
      }

      // Rewinding readPos lets readByte start at the payload's first byte, and clearing
      // timeoutCount restarts the watchdog count for the next exchange.
      this.readPos = 0;
      this.busy = false;
      this.timeoutCount = 0;
   }

   public final void writeByte(byte value) {
      this.sendBuffer[this.sendLength + 3] = value;
      ++this.sendLength;
   }

   public final void writeInt(int value) {
      this.temp = (byte)(value & 255);
      this.writeByte(this.temp);
      // Little-endian: 0x12345678 is queued as 0x78, 0x56, 0x34, 0x12.
      this.temp = (byte)((value & '\uff00') >> 8);
      this.writeByte(this.temp);
      this.temp = (byte)((value & 16711680) >> 16);
      this.writeByte(this.temp);
      this.temp = (byte)((value & -16777216) >> 24);
      this.writeByte(this.temp);
   }

   public final byte readByte() {
      // There is no bounds check here, so callers must test remaining first.
      ++this.readPos;
      --this.remaining;
      return this.receiveBuffer[this.readPos - 1];
   }

   public final int readInt() {
      this.tempValue = 0;
      this.temp = this.readByte();
      // Masking with 255 undoes the sign extension of each byte before it is shifted into place.
      this.tempValue = this.temp & 255;
      this.temp = this.readByte();
      this.tempValue |= (this.temp & 255) << 8;
      this.temp = this.readByte();
      this.tempValue |= (this.temp & 255) << 16;
      this.temp = this.readByte();
      this.tempValue |= (this.temp & 255) << 24;
      return this.tempValue;
   }

   /**
    * Each reference is nulled after closing, so repeated calls from the watchdog and from shutdown
    * skip what is already closed.
    */
   private void closeConnection() {
      try {
         if (this.input != null) {
            this.input.close();
            this.input = null;
         }

         if (this.output != null) {
            this.output.close();
            this.output = null;
         }

         if (this.connection == null) {
            return;
         }

         this.connection.close();
         this.connection = null;
      } catch (IOException ex) {
      }

   }

   public final void shutdown() {
      this.closeConnection();
      this.receiveBuffer = null;
      this.sendBuffer = null;
      this.running = false;
   }

   // Watchdog: closes the streams when an exchange stays blocked for more than ten ticks of one second.
   public final void run() {
      while(this.running) {
         try {
            Thread.sleep(10L);
         } catch (InterruptedException ex) {
            ex.printStackTrace();
         }

         if (this.busy) {
            // Because lastTick starts at 0, the first busy check counts at once. After that,
            // timeoutCount rises at most once a second, so closing needs eleven counts.
            if (System.currentTimeMillis() - this.lastTick > 1000L) {
               ++this.timeoutCount;
               this.lastTick = System.currentTimeMillis();
            }

            if (this.timeoutCount > 10) {
               this.closeConnection();
            }
         }
      }

   }
}
