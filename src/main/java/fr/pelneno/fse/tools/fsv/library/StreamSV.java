package fr.pelneno.fse.tools.fsv.library;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

/**
 * Represent Error and Data response from Sesam vitale API methods.
 */
@Slf4j
public class StreamSV {

    /**
     * Error code
     */
    private int error;

    /**
     * Buffer as a string in Base64 representation
     */
    private String buffer;

    /**
     * Default constructor
     */
    public StreamSV() {
        this.error = 0;
        this.buffer = "";
    }

    /**
     * Create StreamSV from error and buffer string reference
     *
     * @param error : error code
     * @param buffer : String buffer reference
     */
    public StreamSV(int error, String buffer) {
        this.error = error;
        this.buffer = buffer;
        log.info("Stream with error={}, buffer={}",error,  buffer);
    }

   /**
     * Create StreamSV from error and buffer string reference
     *
     * @param rawError : error code, read as unsigned
     * @param buffer : String buffer reference
     */
    public StreamSV(short rawError, String buffer) {
        // The error is treated as an unsigned 16-bit code, and masking keeps it positive: (short)
        // -1 becomes 65535.
        this.error = ( rawError & 0xFFFF );
        this.buffer = buffer;
        log.info("Stream with error={}, buffer={}", this.error, buffer);
    }


    /**
     * @param rawError : error code, read as unsigned
     * @param tTailleDonneesSortie
     * @param zDonneesSortie
     */
    public StreamSV(short rawError,
            NativeLongByReference tTailleDonneesSortie, PointerByReference zDonneesSortie) {
        // Masked the same way, so (short) -1 becomes 65535.
        this.error = ( rawError & 0xFFFF );
        this.buffer = "";
        int dataLength = 0;
        try {
            dataLength = tTailleDonneesSortie.getValue().intValue();
            // A size of zero or less leaves the buffer empty. Otherwise the bytes are copied out
            // and Base64-encoded before the native block is freed.
            if (dataLength > 0) {
                this.buffer = Base64.getEncoder().encodeToString(zDonneesSortie.getValue().getByteArray(0, dataLength));
            }
        } catch(Exception e) {
            // Any failure while reading gives an empty buffer but keeps the error code.
            this.buffer = "";
        } finally {
            // The native output block is freed even when copying failed, so the pointer in
            // zDonneesSortie must not be used after this constructor returns.
            Native.free(Pointer.nativeValue(zDonneesSortie.getValue()));
        }
        log.info("Stream with error={}, length={}, buffer={} ", this.error, dataLength,  buffer);
    }

    /**
     * Create StreamSV from error and buffer string reference
     *
     * @param error : error code
     * @param tTailleDonneesSortie
     * @param zDonneesSortie
     */
    public StreamSV(int error, IntByReference tTailleDonneesSortie, PointerByReference zDonneesSortie) {
        // Same as the short variant, except the error code is kept as given, without masking.
        this.error = error;
        this.buffer = "";
        int dataLength = 0;
        try {
            dataLength =  tTailleDonneesSortie.getValue();
            if (dataLength > 0) {
                this.buffer = Base64.getEncoder().encodeToString(zDonneesSortie.getValue().getByteArray(0, tTailleDonneesSortie.getValue()));
            }
        } catch(Exception e) {
            this.buffer = "";
        } finally {
            Native.free(Pointer.nativeValue(zDonneesSortie.getValue()));
        }
        log.info("Stream with error={}, length={}, buffer={} ", error, dataLength,  buffer);
    }

    /**
     * Return Buffer as a string in Base64 representation
     *
     * @return Buffer as a string in Base64 representation
     */
    public String getBuffer() {
        return buffer;
    }

    /**
     * Return error code
     *
     * @return the error code
     */
    public int getError() {
        return error;
    }

    /**
     * Set the Buffer as the specified string
     *
     * @param buffer : Buffer as a string in Base64 representation
     */
    public void  setBuffer(String buffer) {
        this.buffer = buffer;
    }

    /**
     * @param error : error code
     */
    public void  setError(int error) {
        this.error = error;
    }
}
