package com.tencent.tencentmap.mapsdk.map;

/**
 * Builds a request URL from the batch size and flat x, y, zoom triples.
 */
abstract class UrlFormatter
{
    public abstract String formatUrl(int batchSize, int... tileParams);

    /**
     * Returns a formatter that delegates every call to target; the receiver itself is not used.
     */
    UrlFormatter wrap(final UrlFormatter target)
    {
        return new UrlFormatter()
        {
            @Override
            public String formatUrl(int batchSize, int... tileParams)
            {
                return target.formatUrl(batchSize, tileParams);
            }
        };
    }
}
