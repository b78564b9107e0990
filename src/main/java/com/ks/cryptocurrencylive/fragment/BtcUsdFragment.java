/*
 * Shows dollar prices from thirteen sources as text fields and updates them when PriceData
 * arrives. onCreateView inflates the layout and onViewCreated binds the fields, which must happen
 * before onRateUpdate has a view to write to. onRateUpdate maps the update's coin id to a field,
 * then posts to the activity's UI thread. There it writes the price with four decimals in US
 * formatting and starts a colour flash for the direction of the change. isReady reports whether
 * binding and attachment have both happened.
 */
package com.ks.cryptocurrencylive.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ks.cryptocurrencylive.R;
import com.ks.cryptocurrencylive.model.PriceData;
import com.ks.cryptocurrencylive.rates.RateListener;
import com.ks.cryptocurrencylive.util.PriceFlashAnimator;

import java.text.NumberFormat;
import java.util.Locale;

public class BtcUsdFragment extends Fragment implements RateListener {
    private static final String TAG = BtcUsdFragment.class.getSimpleName();

    private TextView bitfinexView;
    private TextView bitmexView;
    private TextView bitstampView;
    private TextView cexView;
    private TextView gdaxView;
    private TextView geminiView;
    private TextView coindeskView;
    private TextView itbitView;
    private TextView hitbtcView;
    private TextView okcoinView;
    private TextView bitcoinAvgView;
    private TextView bitpayView;
    private TextView zebpayView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_btc_usd, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View view) {
        bitfinexView = (TextView) view.findViewById(R.id.tv_bitfinex);
        bitmexView = (TextView) view.findViewById(R.id.tv_bitmex);
        bitstampView = (TextView) view.findViewById(R.id.tv_bitstamp);
        cexView = (TextView) view.findViewById(R.id.tv_cex);
        gdaxView = (TextView) view.findViewById(R.id.tv_gdax);
        geminiView = (TextView) view.findViewById(R.id.tv_gemini);
        coindeskView = (TextView) view.findViewById(R.id.tv_coindesk);
        itbitView = (TextView) view.findViewById(R.id.tv_itbit);
        hitbtcView = (TextView) view.findViewById(R.id.tv_hitbtc);
        okcoinView = (TextView) view.findViewById(R.id.tv_okcoin);
        bitcoinAvgView = (TextView) view.findViewById(R.id.tv_bitcoinavg);
        bitpayView = (TextView) view.findViewById(R.id.tv_bitpay);
        zebpayView = (TextView) view.findViewById(R.id.tv_zebpay);
    }

    /**
     * Ready once its views are bound and it is attached, so an update can be posted to its
     * activity's UI thread.
     */
    public boolean isReady() {
        // zebpayView is the last field bindViews sets, so a non-null value means all thirteen
        // fields are bound.
        return zebpayView != null && getActivity() != null;
    }

    @Override
    public void onRateUpdate(final PriceData data) {
        // Pick the view that shows the exchange with this id
        final TextView textView;
        // Ids 1 to 13 each map to exactly one view, in the order the fields are declared; any
        // other id yields null, and the update is ignored. Ids 7, 11, 12 and 13 also select
        // same-named views in the rupee fragment, so one update carrying such an id can drive both
        // screens.
        if (data.getCoinId() == 1)
            textView = bitfinexView;
        else if (data.getCoinId() == 2)
            textView = bitmexView;
        else if (data.getCoinId() == 3)
            textView = bitstampView;
        else if (data.getCoinId() == 4)
            textView = cexView;
        else if (data.getCoinId() == 5)
            textView = gdaxView;
        else if (data.getCoinId() == 6)
            textView = geminiView;
        else if (data.getCoinId() == 7)
            textView = coindeskView;
        else if (data.getCoinId() == 8)
            textView = itbitView;
        else if (data.getCoinId() == 9)
            textView = hitbtcView;
        else if (data.getCoinId() == 10)
            textView = okcoinView;
        else if (data.getCoinId() == 11)
            textView = bitcoinAvgView;
        else if (data.getCoinId() == 12)
            textView = bitpayView;
        else if (data.getCoinId() == 13)
            textView = zebpayView;
        else
            textView = null;

        if(textView != null) {
            // Views must only be changed on the UI thread, so the write is posted there;
            // getActivity() must be non-null here, which isReady checks.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean pos = data.isPositive();
                    // Locale.US fixes comma grouping and a dot decimal on every device, and
                    // exactly four fraction digits are shown: 6543.2 becomes "$ 6,543.2000" and
                    // 0.123456 rounds to "$ 0.1235".
                    NumberFormat nf = NumberFormat.getInstance(Locale.US);
                    nf.setMaximumFractionDigits(4);
                    nf.setMinimumFractionDigits(4);
                    textView.setText("$ " + nf.format(data.getPrice()));
                    // The flash runs after the text changes, with the colour chosen by the
                    // direction flag read at the start of run.
                    PriceFlashAnimator.flash(textView, pos);

                }
            });
        }
    }
}
