/*
 * Single-method callback handed a boxed Boolean outcome, so the value can be null.
 */
package com.zalrotia.lib.mmySql;

public interface InitCaller {
    public void Result(Boolean results);
}
