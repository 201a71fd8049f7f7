package com.evdevel.jasauploadapkplaystore.wdg.dialog;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;

/**
 * Withdraws from the balance: the server makes a withdrawal order of the amount, with the bank
 * details as its note.
 */
public class BalanceWithdrawDialog extends BalanceDialog {

    @Override
    protected int getTitleRes() {
        return R.string.balance_withdraw_title;
    }

    @Override
    protected int getButtonRes() {
        return R.string.account_profile_balance_withdraw;
    }

    @Override
    protected String getUrl() {
        return AppUtils.URL_BALANCE_WITHDRAW;
    }

    /**
     * Differs from the top-up dialog's tag, so the two requests never share one.
     */
    @Override
    protected String getRequestTag() {
        return "balance_withdraw";
    }

    /**
     * Shows the note field; its text is sent and stored as the withdrawal order's note.
     */
    @Override
    protected boolean hasNote() {
        return true;
    }
}
