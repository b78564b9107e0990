/*
 * Hosts two tabbed price screens, BTC-INR and BTC-USD, and routes live Bitcoin prices from the
 * shared RateManager to them. onCreate builds the pager with both fragments and then creates the
 * manager, whose sources begin reporting at once. The activity receives prices only between
 * onStart and onStop, while it is registered under its class's simple name. Each update goes to
 * the fragment whose pair name matches. onDestroy shuts the manager down, so the next onCreate
 * builds a new one.
 */
package com.ks.cryptocurrencylive;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.ks.cryptocurrencylive.adapter.TabPagerAdapter;
import com.ks.cryptocurrencylive.fragment.BtcInrFragment;
import com.ks.cryptocurrencylive.fragment.BtcUsdFragment;
import com.ks.cryptocurrencylive.model.PriceData;
import com.ks.cryptocurrencylive.rates.RateListener;
import com.ks.cryptocurrencylive.rates.RateManager;

public class MainActivity extends AppCompatActivity implements RateListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private BtcInrFragment inrFragment;
    private BtcUsdFragment usdFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views and fragments exist before the manager starts its sources, but no price reaches
        // them until onStart registers this activity.
        initViews();
        RateManager.init(this);
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter is set before setupWithViewPager so the tabs take their labels from its page
        // titles.
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        inrFragment = new BtcInrFragment();
        usdFragment = new BtcUsdFragment();

        adapter.addFragment(inrFragment, "BTC-INR");
        adapter.addFragment(usdFragment, "BTC-USD");
        viewPager.setAdapter(adapter);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // addListener keeps the first listener stored under a key, so a repeated registration
        // under this name is ignored until onStop removes it.
        RateManager.getInstance().addListener(getClass().getSimpleName(), this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        RateManager.getInstance().removeListener(getClass().getSimpleName());
    }

    @Override
    public void onRateUpdate(PriceData priceData) {
        // This runs on the thread that delivered the price, with no switch to the UI thread here.
        // Names compare case-insensitively, so "btc/inr" also matches, and updates for any other
        // pair are dropped.
        if (inrFragment != null && inrFragment.isReady() && priceData.getName().equalsIgnoreCase("BTC/INR")) {
            inrFragment.onRateUpdate(priceData);
        }

        if (usdFragment != null && usdFragment.isReady() && priceData.getName().equalsIgnoreCase("BTC/USD")) {
            usdFragment.onRateUpdate(priceData);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RateManager.getInstance().destroy();
    }
}
