package com.ks.cryptocurrencylive.rates;

import com.ks.cryptocurrencylive.model.PriceData;

/**
 * Receives each changed price. Implementations may be called from background polling threads.
 */
public interface RateListener {

    /**
     * @param priceData the updated price
     */
    public void onRateUpdate(PriceData priceData);

}
