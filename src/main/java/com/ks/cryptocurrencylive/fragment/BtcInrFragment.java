/*
 * Shows rupee prices in labelled text fields and updates them when PriceData arrives. onCreateView
 * inflates the layout and onViewCreated binds the five TextView fields; onRateUpdate can only find
 * a target view after that. onRateUpdate maps the update's coin id to one of those fields. It then
 * posts to the activity's UI thread to write the formatted price and start a green or red colour
 * flash. isReady reports whether binding and attachment have both happened.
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

public class BtcInrFragment extends Fragment implements RateListener {
    private static final String TAG = BtcInrFragment.class.getSimpleName();

    private TextView bitcoinAvgView;
    private TextView coindeskView;
    private TextView bitpayView;
    private TextView zebpayView;
    private TextView unocoinView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_btc_inr, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View view) {
        bitcoinAvgView = (TextView) view.findViewById(R.id.tv_bitcoinavg);
        coindeskView = (TextView) view.findViewById(R.id.tv_coindesk);
        bitpayView = (TextView) view.findViewById(R.id.tv_bitpay);
        zebpayView = (TextView) view.findViewById(R.id.tv_zebpay);
        unocoinView = (TextView) view.findViewById(R.id.tv_unocoin);
    }

    /**
     * Ready once its views are bound and it is attached, so an update can be posted to its
     * activity's UI thread.
     */
    public boolean isReady() {
        // unocoinView is the last field bindViews sets, so a non-null value means all five fields
        // are bound.
        return unocoinView != null && getActivity() != null;
    }

    @Override
    public void onRateUpdate(final PriceData data) {
        // Pick the view that shows the exchange with this id
        final TextView textView;
        // Ids other than 7, 10, 11, 12, 13 and 14 leave textView null, and the update is dropped;
        // ids 10 and 14 both land on unocoinView.
        if (data.getCoinId() == 11)
            textView = bitcoinAvgView;
        else if (data.getCoinId() == 7)
            textView = coindeskView;
        else if (data.getCoinId() == 12)
            textView = bitpayView;
        else if (data.getCoinId() == 13)
            textView = zebpayView;
        else if (data.getCoinId() == 10)
            textView = unocoinView;
        else if (data.getCoinId() == 14)
            textView = unocoinView;
        else
            textView = null;

        if (textView != null) {
            // Views must only be touched on the UI thread, so the write is posted there whatever
            // thread delivers the update; getActivity() must be non-null at this point, which is
            // what isReady checks.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean pos = data.isPositive();
                    // Grouping and the decimal separator follow the device locale, while the
                    // fraction is fixed at two digits, so in a US-style locale a price of
                    // 1234567.5 becomes "₹ 1,234,567.50".
                    NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                    nf.setMaximumFractionDigits(2);
                    nf.setMinimumFractionDigits(2);
                    textView.setText("\u20B9 " + nf.format(data.getPrice()));
                    // The flash starts after the new text is set, with its colour chosen by the
                    // direction flag read above.
                    PriceFlashAnimator.flash(textView, pos);

                }
            });
        }
    }
}
