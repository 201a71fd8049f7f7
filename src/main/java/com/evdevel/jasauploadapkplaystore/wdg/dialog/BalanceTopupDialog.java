package com.evdevel.jasauploadapkplaystore.wdg.dialog;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;

/**
 * Tops up the balance: the server makes a top-up order of the amount, paid like any order.
 */
public class BalanceTopupDialog extends BalanceDialog {

    @Override
    protected int getTitleRes() {
        return R.string.balance_topup_title;
    }

    @Override
    protected int getButtonRes() {
        return R.string.account_profile_balance_topup;
    }

    @Override
    protected String getUrl() {
        return AppUtils.URL_BALANCE_TOPUP;
    }

    /**
     * Differs from the withdrawal dialog's tag, so the two requests never share one.
     */
    @Override
    protected String getRequestTag() {
        return "balance_topup";
    }

    /**
     * No note field: the top-up order carries only the amount.
     */
    @Override
    protected boolean hasNote() {
        return false;
    }
}
