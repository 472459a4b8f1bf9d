package games.my.mrgs.billing;

import android.util.Log;

/**
 * Stand-in for the game's billing SDK. It answers unpaid: a restore request is logged and restores
 * nothing.
 */
public class MRGSBilling {

    private static final MRGSBilling instance = new MRGSBilling();

    public static MRGSBilling getInstance() {
        return instance;
    }

    public void restoreTransaction() {
        Log.i("MRGSBilling", "restoreTransaction: nothing purchased, nothing restored");
    }
}
