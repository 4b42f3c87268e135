/*
 * Passes reads through to a wrapped stream while summing the bytes delivered, and on close hands
 * that sum to a counter service when both a service and a counter were given.
 */
package com.ibm.team.repository.servlet.internal;

import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream {

    private ICounterService counterService;
    private IRangeCounter counter;
    private long bytes;
    private boolean closed;

    public CountingInputStream(InputStream in) {
        this(null, null, in);
    }

    public CountingInputStream(ICounterService counterService, IRangeCounter counter, InputStream in) {
        super(in);
        this.counterService = counterService;
        this.counter = counter;
        this.bytes = 0;
    }

    public long getBytesTransmitted() {
        return bytes;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Reported only on the first close: the closed flag stops repeats. If super.close()
        // throws, nothing is reported and the stream is not marked closed.
        if (!closed && counterService != null && counter != null) {
            counterService.updateCounter(counter, bytes);
        }
        closed = true;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = super.read(b, off, len);
        // A -1 end of stream or a zero-length read adds nothing.
        if (count > 0) {
            bytes += count;
        }
        return count;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            bytes ++;
        }
        return b;
    }

}
