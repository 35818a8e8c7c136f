/*
 * Each overridden call runs the S3AwImpl version in a loop, counting failed attempts against
 * retryMax. A call is therefore made at most retryMax + 1 times before the last S3Exception is
 * logged at SEVERE and rethrown. The two settings are fixed by the constructors and only read
 * afterwards, so the loops share no changing state. The file put opens a new FileInputStream for
 * every attempt and hands it to the parent's stream put, while the stream put rewinds the caller's
 * own stream to a mark before each retry.
 */
package org.aw20.amazon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aw20.net.HttpException;

/**
 * Wraps S3AwImpl so getInfo, put and get are retried after an S3Exception, with a fixed pause
 * between attempts; a put from a stream is retried only when the stream supports mark.
 * HttpException and IOException are not caught here and reach the caller on the first failure.
 */
public class S3RetryImpl extends S3AwImpl {

    /**
     * Number of retries allowed after the first failed attempt; zero or a negative value means the
     * first S3Exception is rethrown at once.
     */
    private int retryMax;
    /**
     * Milliseconds slept before each retry, passed straight to Thread.sleep, which throws
     * IllegalArgumentException for a negative value.
     */
    private long pauseBetweenRetries;

    public S3RetryImpl(String _accessKey, String _secretKey, String _host, int _retryMax, long _pauseBetweenRetriesMS) {
        super(_accessKey, _secretKey, _host);
        retryMax = _retryMax;
        pauseBetweenRetries = _pauseBetweenRetriesMS;
    }

    /**
     * Same as the constructor above, but leaves the host to S3AwImpl's two-argument constructor.
     */
    public S3RetryImpl(String _accessKey, String _secretKey, int _retryMax, long _pauseBetweenRetriesMS) {
        super(_accessKey, _secretKey);
        retryMax = _retryMax;
        pauseBetweenRetries = _pauseBetweenRetriesMS;
    }

    @Override
    public S3Result getInfo( String bucket, String key) throws S3Exception {
        int attempts = 0;

        while (true) {
            try {
                return super.getInfo( bucket, key);
            } catch (S3Exception e) {

                // Example with retryMax 3: failures at attempts 0, 1 and 2 each sleep and retry,
                // attempts reaches 3, and the fourth failure is logged and rethrown, giving four
                // calls and three pauses.
                if (attempts<retryMax) {
                    try {
                        // An interrupt cuts the pause short and stays set for the caller; the retry
                        // still goes ahead.
                        Thread.sleep(pauseBetweenRetries);
                    } catch (InterruptedException ne) {
                        Thread.currentThread().interrupt();
                    }
                    attempts++;
                    continue;
                }
                Logger.getLogger(S3RetryImpl.class.getName()).log(Level.SEVERE, "Failed to get info after " + retryMax + " retries. Key:" + key);
                throw e;
            }
        }
    }

    @Override
    public boolean put(String bucket, String key, String mimeType, File inputFile, String acl, Map<String, String> metaData, String storageClass) throws S3Exception, HttpException, IOException {

        // Checked before the loop because FileNotFoundException is an IOException, which the loop
        // does not catch, so a missing file fails without any retry.
        if (!inputFile.exists())
            throw new FileNotFoundException(inputFile.getAbsolutePath() + " does not exist");

        int attempts = 0;
        FileInputStream fin = null;

        while (true) {
            try {
                // A new stream per attempt lets every retry send the file from its first byte,
                // with no need for mark or reset.
                fin = new FileInputStream(inputFile);
                // super.put calls the parent's stream put directly, so the retrying stream
                // override below does not wrap it again; the file length is read again on each
                // attempt.
                super.put(bucket, key, mimeType, inputFile.length(), fin, acl, metaData, storageClass);
                return true;
            } catch (S3Exception e) {
                if (attempts<retryMax) {
                    try {
                        Thread.sleep(pauseBetweenRetries);
                    } catch (InterruptedException ne) {
                        Thread.currentThread().interrupt();
                    }
                    attempts++;
                    continue;
                }
                Logger.getLogger(S3RetryImpl.class.getName()).log(Level.SEVERE, "Failed to upload file after " + retryMax + " retries. Key:" + key);
                throw e;
            } finally {
                // Runs after success, before each retry and before the rethrow, so every attempt's
                // stream is closed; a failure to close is ignored.
                if (fin!=null)
                    try { fin.close(); } catch (IOException ne) {}
            }
        }
    }

    @Override
    public boolean put(String bucket, String key, String mimeType, long size, InputStream is, String acl, Map<String, String> metaData, String storageClass) throws S3Exception, HttpException, IOException {

        int attempts = 0;
        // A retry sends the stream again from this mark; a stream without marks is not retried.
        if (is.markSupported())
            is.mark(Integer.MAX_VALUE);

        while (true) {
            try {
                super.put(bucket, key, mimeType, size, is, acl, metaData, storageClass);
                return true;
            } catch (S3Exception e) {
                // Checking markSupported again means a stream without marks rethrows on its first
                // S3Exception, whatever retryMax is.
                if (attempts<retryMax && is.markSupported()) {
                    try {
                        Thread.sleep(pauseBetweenRetries);
                    } catch (InterruptedException ne) {
                        Thread.currentThread().interrupt();
                    }
                    // Moves the stream back to the mark set before the first attempt, so the retry
                    // sends the same size bytes; reset can itself throw IOException, which leaves
                    // the loop.
                    is.reset();
                    attempts++;
                    continue;
                }
                Logger.getLogger(S3RetryImpl.class.getName()).log(Level.SEVERE, "Failed to upload file after " + retryMax + " retries. Key:" + key);
                throw e;
            }
        }
    }

    @Override
    public S3Result get( String bucket, String key, String eTag, int readTimeout, OutputStream outStream, String range) throws S3Exception, HttpException, IOException {

        int attempts = 0;

        while (true) {
            try {
                return super.get( bucket, key, eTag, readTimeout, outStream, range);
            } catch (S3Exception e) {

                // Same retry count and pause as getInfo; outStream and range go unchanged to every
                // attempt.
                if (attempts<retryMax) {
                    try {
                        Thread.sleep(pauseBetweenRetries);
                    } catch (InterruptedException ne) {
                        Thread.currentThread().interrupt();
                    }
                    attempts++;
                    continue;
                }
                Logger.getLogger(S3RetryImpl.class.getName()).log(Level.SEVERE, "Failed to download file after " + retryMax + " retries: " + key);
                throw e;
            }
        }
    }
}
