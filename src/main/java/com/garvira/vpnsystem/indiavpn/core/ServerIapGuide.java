/*
 * Choices for whether the paid page puts the exclusive tab first or second and whether it offers a
 * trial, or shows no products at all.
 */
package com.garvira.vpnsystem.indiavpn.core;

public enum ServerIapGuide {
    //进入付费页面时，独占tab在前、普通tab在后，试用.
    VIP_TAB_FIRST_WITH_TRIAL,
    //进入付费页面时，独占tab在前、普通tab在后，普通.
    VIP_TAB_FIRST_WITHOUT_TRIAL,
    //进入付费页面时，普通tab在前、独占tab在后，试用.
    VIP_TAB_SECOND_WITH_TRIAL,
    //进入付费页面时，普通tab在前、独占tab在后，普通.
    VIP_TAB_SECOND_WITHOUT_TRIAL,
    //不显示任何产品
    NONE,
    ;
}
