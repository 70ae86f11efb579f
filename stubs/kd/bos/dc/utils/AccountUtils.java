/*
 * Stand-in for the host platform's account list: the accounts of this environment from the property
 * kd.accounts, as tenantId:accountId pairs separated by commas.
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (String pair : System.getProperty("kd.accounts", "").split(",")) {
            if (pair.contains(":")) {
                accounts.add(new Account(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1)));
            }
        }
        return accounts;
    }
}
