/*
 * Holds one account's domain credentials, user name, customer id, archive id, first login time,
 * token and an int state as public mutable fields; toString joins every field as comma-separated
 * "name = value" pairs.
 */
package com.zalteria.sdk.android;

public class AccountInfo {
    public String domainName, domainUserName, domainPassword, userName, customerId, lastArchiveId, firstLoginTime, userToken;
    public int state;

    @Override
    public String toString() {
        return "domainName = "+domainName+", domainUserName = "+domainUserName+""
                + ", domainPassword = "+domainPassword+""
                + ", userName = "+userName+", customerId = "+customerId+""
                + ", lastArchiveId = "+lastArchiveId+", firstLoginTime = "+firstLoginTime+""
                + ", userToken = "+userToken+", state = "+state;
    }
}
