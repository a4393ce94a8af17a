/*
 * Supplies an ordered list of retry delays for one operation type. create builds a fresh policy
 * from a Type, and each getRetry call removes and returns the head, so one instance serves one
 * operation and yields null once exhausted.
 */
package com.cymelia.docushare.android.helpers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class RetryPolicy
{
    public static enum Type
    {
        HTML_RENDITION_DOWNLOAD,
        NO_RETRIES,
    }

    public static class Retry
    {
        public final long delay;

        Retry(long delay)
        {
            this.delay = delay;
        }
    }

    private final List<Retry> retries;

    private RetryPolicy(List<Retry> retries)
    {
        this.retries = retries;
    }

    private RetryPolicy(Retry... retries)
    {
        this.retries = Lists.newArrayList(retries);
    }

    /**
     * Returns the next retry to use, or null if there are none left.
     */
    public Retry getRetry()
    {
        // The empty check runs first, so the immutable empty list of NO_RETRIES is never modified;
        // HTML_RENDITION_DOWNLOAD yields 10000, then 30000, then null.
        return retries.isEmpty() ? null : retries.remove(0);
    }

    public static RetryPolicy create(Type type)
    {
        switch (type)
        {
            case HTML_RENDITION_DOWNLOAD:
                return new RetryPolicy(new Retry(10 * 1000), new Retry(30 * 1000));

            case NO_RETRIES:
                return new RetryPolicy(ImmutableList.<Retry>of());
        }

        throw new IllegalArgumentException("unexpected type " + type);
    }
}
