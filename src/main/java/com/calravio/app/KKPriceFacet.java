/*
 * A mutable bean for one price range: lower and upper BigDecimal limits and an int product count,
 * each set and read through plain accessors.
 */
package com.calravio.app;

import java.math.BigDecimal;

/**
 * A price range and the number of products in it
 */
public class KKPriceFacet
{
    private BigDecimal lowerLimit;

    private BigDecimal upperLimit;

    /**
     * Count of products in the range, 0 until set; the two limits and this count are stored
     * independently of one another.
     */
    private int numProds;

    public BigDecimal getLowerLimit()
    {
        return lowerLimit;
    }

    public void setLowerLimit(BigDecimal lowerLimit)
    {
        this.lowerLimit = lowerLimit;
    }

    public BigDecimal getUpperLimit()
    {
        return upperLimit;
    }

    public void setUpperLimit(BigDecimal upperLimit)
    {
        this.upperLimit = upperLimit;
    }

    public int getNumProds()
    {
        return numProds;
    }

    public void setNumProds(int numProds)
    {
        this.numProds = numProds;
    }
}
