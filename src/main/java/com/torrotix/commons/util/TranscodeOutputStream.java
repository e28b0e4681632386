/*
 * Re-encodes a byte stream: bytes written in are decoded to chars with the given decoder, and the
 * chars pass through an OutputStreamWriter built on the given encoder to the wrapped stream. Input
 * collects in a fixed byte buffer, each write decodes what it can, and the char buffer is drained
 * to the writer after every decode pass. Leftover bytes, such as an incomplete multi-byte
 * sequence, wait in the byte buffer for the next write. close performs the final end-of-input
 * decode and decoder flush, then drops the buffers, which marks the stream closed.
 */
package com.torrotix.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

@BridgeMethodsAdded
class TranscodeOutputStream extends OutputStream {
    /**
     * Default byte buffer size
     */
    static final int BB_SIZE = 4096;

    /**
     * Default char buffer size
     */
    static final int CB_SIZE = 2048;
    
    private final Writer out;
    
    // decoder for the input bytes
    private final CharsetDecoder dec;
    
    // for the write(int) method
    private byte one[];

    // input byte buffer
    private ByteBuffer bb;

    // Output char buffer
    private CharBuffer cb;

    TranscodeOutputStream(CharsetDecoder dec, CharsetEncoder enc, OutputStream out) {
        Check.nonNull(dec);
        Check.nonNull(enc);
        Check.nonNull(out);

        this.out = new OutputStreamWriter(out, enc);
        this.dec = dec;
        
        this.bb = ByteBuffer.allocate(BB_SIZE);
        this.cb = CharBuffer.allocate(CB_SIZE);
    }

    @Override
    public synchronized void write(int b) throws IOException {
        // The one-byte array is created on first use and reused for every single-byte write.
        if (this.one == null) {
            this.one = new byte[1];
        }
        this.one[0] = (byte) b;
        this.write(this.one, 0, 1);
    }

    @Override
    public synchronized void write(byte b[], int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (len < 0) || (b.length - off < len)) {
            throw new IndexOutOfBoundsException();
        }
        
        // bb is null only after close, so this is the closed-stream check.
        if (this.bb == null) {
            throw new IOException("Stream closed");
        }

        while (len > 0) {
            // Copies only what fits in bb, so with an empty 4096-byte buffer a 10000-byte write
            // that decodes fully takes passes of 4096, 4096 and 1808 bytes.
            int n = Math.min(this.bb.remaining(), len);
            this.bb.put(b, off, n);
            len -= n;
            off += n;
    
            bb.flip();
            CoderResult cr = CoderResult.OVERFLOW;
    
            // OVERFLOW means cb filled up; draining cb after each pass frees room, and UNDERFLOW
            // ends the loop with any incomplete sequence still in bb.
            while (cr == CoderResult.OVERFLOW) {
                cr = dec.decode(bb, cb, false);
                if (cr.isError()) {
                    cr.throwException();
                }
                if (cb.position() > 0) {
                    // cb is never flipped, so the chars decoded so far are exactly positions 0 to
                    // position, and resetting position lets the next decode refill from the start.
                    this.out.write(cb.array(), 0, cb.position());
                    this.cb.position(0);
                }
            }
            this.bb.compact();
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        this.out.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        if (this.bb == null) {
            return;
        }
        
        try {
            this.bb.flip();
            // With endOfInput true, bytes left in bb can no longer wait for more input and are
            // decoded or reported as an error.
            CoderResult cr = dec.decode(this.bb, this.cb, true);
            if (cr.isError()) {
                cr.throwException();
            }
            
            cr = dec.flush(this.cb);
            if (cr.isError()) {
                cr.throwException();
            }

            if (cb.position() > 0) {
                this.out.write(this.cb.array(), 0, this.cb.position());
            }
        }
        finally {
            // Runs even when decoding throws, so the writer is still closed and any later write or
            // close sees a null bb.
            this.one = null;
            this.bb = null;
            this.cb = null;
            this.out.close();
        }
    }
}
