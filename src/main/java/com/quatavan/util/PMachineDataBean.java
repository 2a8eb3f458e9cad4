package com.quatavan.util;

/**
 * One property-machine account from the PMData array of getPMachineAccount, filled by Gson.
 */
public class PMachineDataBean {
    public String id;
    public String name;
    public String code;
    public String key;
}
