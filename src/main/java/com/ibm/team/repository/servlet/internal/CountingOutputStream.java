/*
 * Wraps an output stream so the number of bytes written through it is tracked, and on the first
 * close reports that total to a counter service when one was supplied. Callers write through
 * either write method, which add to a running count, and may read the count at any time with
 * getBytesTransmitted.
 */
package com.ibm.team.repository.servlet.internal;

import com.ibm.team.repository.common.utils.UnsynchronizedBufferedOutputStream;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends UnsynchronizedBufferedOutputStream {

    private ICounterService counterService;
    private IRangeCounter counter;
    private long bytes;
    private boolean closed;
    
    /**
     * Passes no counter service and no counter, so close never reports and the count is only
     * available through getBytesTransmitted.
     */
    public CountingOutputStream(OutputStream out) {
        this(null, null, out);
    }

    public CountingOutputStream(ICounterService counterService, IRangeCounter counter, OutputStream out) {
        super(out);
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
        // The closed flag makes a second close skip reporting, so the counter gets the total once.
        // If super.close throws, neither the report nor the flag update happens.
        if (!closed && counterService != null && counter != null) {
            counterService.updateCounter(counter, bytes);
        }
        closed = true;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        // Adds len only after super.write returns, so a write that throws is not counted.
        bytes += len;
    }

    @Override
    public void write(int b) throws IOException {
        super.write(b);
        bytes ++;
    }
    
}
