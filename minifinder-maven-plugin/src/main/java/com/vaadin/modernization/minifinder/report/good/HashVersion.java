/*
 * Keys for the six hash sets that GoodNewsService loads and queries.
 */
package com.vaadin.modernization.minifinder.report.good;

public enum HashVersion {
    V7_RULES,
    V8_RULES,
    SWING_RULES,

    V7_ESTIMATES,
    V8_ESTIMATES,
    SWING_ESTIMATES
}
